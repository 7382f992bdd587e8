/*
 * Bundles a page number with a cart and a product list given at construction. It has no setters,
 * but it keeps the passed objects by reference, so later changes to them show through the getters.
 */
package com.dortaren.ezypos_prod.models.cart;

import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;

import java.util.List;

public class MdlWholeProductWithCart {
    private MdlWholePackCart wholePackCart;
    private List<MdlProduct> listProduct;
    private int page;

    public MdlWholeProductWithCart(int page, MdlWholePackCart mdlWholePackCart, List<MdlProduct> listProduct) {
        this.page = page;
        this.wholePackCart = mdlWholePackCart;
        this.listProduct = listProduct;
    }

    public MdlWholePackCart getWholePackCart() {
        return wholePackCart;
    }

    public List<MdlProduct> getListProduct() {
        return listProduct;
    }

    public int getPage() {
        return page;
    }
}
