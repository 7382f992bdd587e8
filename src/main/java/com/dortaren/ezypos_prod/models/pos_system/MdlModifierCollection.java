/*
 * Mutable row for one modifier sub-option. The item code and group fields repeat on every
 * sub-option of the same group, so the rows for a group share itemCode and groupId. Every field
 * starts as null, 0 or false and is set through setters.
 */
package com.dortaren.ezypos_prod.models.pos_system;

/**
 * One flat row of a product's modifiers: the group, one of its sub-options, its price and whether
 * the cart line has it selected.
 */
public class MdlModifierCollection {

    private String itemCode;
    /**
     * Shared by all rows of one modifier group, while subId tells the options within it apart.
     */
    private int groupId;
    private String name;
    private int subId;
    private String subName;
    private double price;
    private String remark;
    /**
     * minSelect and maxSelect are stored only; nothing in this class counts selected rows or
     * enforces these bounds.
     */
    private int minSelect;
    private int maxSelect;
    /**
     * False by default. Each row's flag is set on its own, so selecting one row does not clear the
     * others in the group.
     */
    private boolean selected;

    public MdlModifierCollection() {
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getMinSelect() {
        return minSelect;
    }

    public void setMinSelect(int minSelect) {
        this.minSelect = minSelect;
    }

    public int getMaxSelect() {
        return maxSelect;
    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Leaves out remark, minSelect and maxSelect.
        return "MdlModifierCollection{" +
                "itemCode='" + itemCode + '\'' +
                ", groupId=" + groupId +
                ", name='" + name + '\'' +
                ", subId=" + subId +
                ", subName='" + subName + '\'' +
                ", price=" + price +
                ", selected=" + selected +
                '}';
    }
}
