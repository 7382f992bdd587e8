/*
 * Declares an empty final class with no fields or methods.
 */
package com.dortaren.ezypos_prod.request;

public final class GETRestoreSale$GETRequest$$ExternalSyntheticBackport0 {}
