/*
 * Single-method callback that hands a MdlCustomerInfo to its implementer.
 */
package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;

public interface ICompleteGETMemberInfo {
    void onCompleteGETMemberInfo(MdlCustomerInfo mdlCustInfo);
}
