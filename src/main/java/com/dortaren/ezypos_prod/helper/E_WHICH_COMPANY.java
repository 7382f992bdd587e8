package com.dortaren.ezypos_prod.helper;

/**
 * Selects between the two company variants, SUPER7 and EZYSHARE.
 */
public enum E_WHICH_COMPANY {
    SUPER7, EZYSHARE
}
