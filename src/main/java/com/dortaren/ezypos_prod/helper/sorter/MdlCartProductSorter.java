package com.dortaren.ezypos_prod.helper.sorter;

import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;

import java.util.Comparator;

/**
 * Orders cart lines by their created date text, with a special rule for strings that differ in
 * letter case.
 */
public class MdlCartProductSorter implements Comparator<MdlCartProduct> {
  @Override
  public int compare(MdlCartProduct o1, MdlCartProduct o2) {
    String c1 = o1.getCreatedDt();
    String c2 = o2.getCreatedDt();
    // A string with no uppercase letters sorts after one with no lowercase letters. When both
    // strings are without letters, both tests pass and the plain compare below decides.
    boolean lowerFirst = c1.toLowerCase().equals(c1) && c2.toUpperCase().equals(c2);
    boolean upperFirst = c1.toUpperCase().equals(c1) && c2.toLowerCase().equals(c2);
    if(lowerFirst && !upperFirst) {
      return 1;
    } else if(upperFirst && !lowerFirst) {
      return -1;
    }
    // Plain lexicographic compare. This only matches date order if both strings share one
    // fixed-width format; a null date throws here.
    return c1.compareTo(c2);
  }
}
