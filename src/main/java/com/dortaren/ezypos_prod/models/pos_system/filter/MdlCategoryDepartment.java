/*
 * Holds one category or department row for the product filter: an integer id, a code, a
 * description and a selection flag. It has plain getters and setters and checks no value.
 */
package com.dortaren.ezypos_prod.models.pos_system.filter;

/**
 * A product category or department the product list can be filtered by.
 */
public class MdlCategoryDepartment {

    private int id;
    private String code;
    private String desc;
    /**
     * Starts false for a new object, and only setSelected changes it, so a list that marks chosen
     * rows has to set it row by row.
     */
    private boolean selected;

    public MdlCategoryDepartment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "MdlCategoryDepartment{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", desc='" + desc + '\'' +
                ", selected=" + selected +
                '}';
    }
}
