/*
 * A mutable holder that cart-writing code fills in and callers read afterwards; the modifier
 * dialog checks only isSuccess. Until set, the numbers are 0, the flags false and uniqueId null.
 * toString lists every field for logging.
 */
package com.dortaren.ezypos_prod.pos_system.model_helper;

/**
 * Outcome of adding to or changing a cart line: whether it worked, the line's id and unique id,
 * its quantity and whether the line was voided.
 */
public class MdlCartControlQuantity {

    private int id;
    /**
     * Null until set, in which case toString prints it as 'null'.
     */
    private String uniqueId;
    /**
     * Defaults to false, so a result whose success is never set counts as a failure.
     */
    private boolean success;
    private boolean voidProduct;
    private float quantity;
    /**
     * Held apart from quantity; which figure goes in each is decided by the code that fills this
     * object.
     */
    private float quantityInRow;

    public MdlCartControlQuantity() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isVoidProduct() {
        return voidProduct;
    }

    public void setVoidProduct(boolean voidProduct) {
        this.voidProduct = voidProduct;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public float getQuantityInRow() {
        return quantityInRow;
    }

    public void setQuantityInRow(float quantityInRow) {
        this.quantityInRow = quantityInRow;
    }

    @Override
    public String toString() {
        return "MdlCartControlQuantity{" +
                "id=" + id +
                ", uniqueId='" + uniqueId + '\'' +
                ", success=" + success +
                ", voidProduct=" + voidProduct +
                ", quantity=" + quantity +
                ", quantityInRow=" + quantityInRow +
                '}';
    }
}
