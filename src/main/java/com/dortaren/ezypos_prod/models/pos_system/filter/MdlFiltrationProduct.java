/*
 * Pairs a filter kind from ETypeFilter with one MdlCategoryDepartment value, both given at
 * construction and replaceable through setters. A single value field serves both kinds, so only
 * the typeFilter flag tells whether that value is used as a category or as a department.
 */
package com.dortaren.ezypos_prod.models.pos_system.filter;

public class MdlFiltrationProduct {
    private ETypeFilter typeFilter;
    private MdlCategoryDepartment category;

    public MdlFiltrationProduct(ETypeFilter typeFilter, MdlCategoryDepartment category) {
        this.typeFilter = typeFilter;
        this.category = category;
    }

    public ETypeFilter getTypeFilter() {
        return typeFilter;
    }

    public void setTypeFilter(ETypeFilter typeFilter) {
        this.typeFilter = typeFilter;
    }

    public MdlCategoryDepartment getCategory() {
        return category;
    }

    public void setCategory(MdlCategoryDepartment category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return "MdlFiltrationProduct{" +
                "typeFilter=" + typeFilter +
                ", category=" + category +
                '}';
    }
}
