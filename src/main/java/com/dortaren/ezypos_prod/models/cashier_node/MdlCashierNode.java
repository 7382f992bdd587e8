package com.dortaren.ezypos_prod.models.cashier_node;

/**
 * A node of the merchant/terminal tree a terminal is picked from. Only its type is used.
 */
public class MdlCashierNode {
}
