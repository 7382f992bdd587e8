/*
 * Row for one modifier on a cart line. The id is fixed at construction, while the owning cart
 * line, name and quantity are filled in by setters.
 */
package com.dortaren.ezypos_prod.models.cart;

/**
 * One modifier row stored against a cart line, with the cart line it belongs to.
 */
public class MdlCartProductModifier {

    private String id;
    /**
     * Holds the cart line object itself, not its id. It stays null until setCartProduct is called.
     */
    private MdlCartProduct cartProduct;
    private String name;
    /**
     * Zero until setQuantity is called.
     */
    private int quantity;

    public MdlCartProductModifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MdlCartProduct getCartProduct() {
        return cartProduct;
    }

    public void setCartProduct(MdlCartProduct cartProduct) {
        this.cartProduct = cartProduct;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
