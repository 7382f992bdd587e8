/*
 * An empty final class in the cart package with no members, fields or behaviour.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cart_package;

public final class CartProduct_Constant$$ExternalSyntheticBackport0 {}
