/*
 * Callbacks for payment outcomes: a plain acceptance, plus per payment type a Gkash action with
 * terminal details, a Gkash path without action, a change path and a bypass path.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import com.dortaren.ezypos_prod.models.gkash.MdlTerminalGkash;

public interface IActionPosSysPayment {
  void onPaymentAccept();

  void onGkashActionPayment(String paymentType, MdlTerminalGkash mdlTerminalGkash);

  void onGkashNoActionPayment(String paymentType);

  void onChangeActionPayment(String paymentType);

  void onByPassActionPayment(String paymentType);
}
