/*
 * Names the two kinds of product filter: by category or by department.
 */
package com.dortaren.ezypos_prod.models.pos_system.filter;

public enum ETypeFilter {
    CATEGORY,
    DEPARTMENT
}
