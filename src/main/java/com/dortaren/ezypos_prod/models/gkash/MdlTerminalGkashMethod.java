package com.dortaren.ezypos_prod.models.gkash;

/**
 * One payment method a Gkash terminal accepts. Only its type is used: nothing fills the list yet.
 */
public class MdlTerminalGkashMethod {
}
