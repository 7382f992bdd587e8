/*
 * Groups a list of products under a string id together with one separate product object, as a
 * plain in-memory holder that is not Parcelable. The constructor fills both the product and the
 * list with fresh empty objects, so the getters return non-null values until a setter replaces
 * them. Getters hand out the stored references, so changes made through them alter the group
 * itself.
 */
package com.dortaren.ezypos_prod.models.cart;

import java.util.ArrayList;
import java.util.List;

public class MdlExchangeItemGroup {
    private String groupId;
    private MdlCartProduct productExchange;
    private List<MdlCartProduct> listProduct;

    public MdlExchangeItemGroup(String groupId) {
        this.groupId = groupId;
        this.productExchange = new MdlCartProduct();
        this.listProduct = new ArrayList<>();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public MdlCartProduct getProductExchange() {
        return productExchange;
    }

    public void setProductExchange(MdlCartProduct productExchange) {
        this.productExchange = productExchange;
    }

    public List<MdlCartProduct> getListProduct() {
        return listProduct;
    }

    public void setListProduct(List<MdlCartProduct> listProduct) {
        this.listProduct = listProduct;
    }

    @Override
    public String toString() {
        return "MdlExchangeItemGroup{" +
               "groupId='" + groupId + '\'' +
               ", productExchange=" + productExchange +
               ", listProduct=" + listProduct +
               '}';
    }
}
