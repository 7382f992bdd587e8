/*
 * Asks for confirmation before voiding the current receipt on exit. Choosing void opens a
 * supervisor credential dialog for the VOID_RECEIPT access control. When the supervisor is
 * allowed, the receipt's stored record is deleted from the local database (only if a receipt was
 * given) and the activity finishes. Cancel only dismisses the alert.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentTransaction;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlAccessControl;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;

import java.util.List;

public final class UtilsMain {

  private static final String TAG = "UtilsMain";

  public static void alertOnExit(Context context, MainPosSystemActivity activity, MdlCartReceipt receipt, List<MdlAccessControl> listAccessControl) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The dialog is created from the builder first, so title, message and buttons are set on the
    // AlertDialog itself and not on the builder.
    AlertDialog alert = builder.create();
    alert.setTitle(context.getString(R.string.attention));
    alert.setMessage(context.getString(R.string.lbl_are_sure_you_want_to_void_receipt));
    alert.setCancelable(true);
    // The void choice changes nothing by itself; deletion and finishing wait for the supervisor
    // dialog's onAllowed.
    alert.setButton(context.getString(R.string.lbl_void), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();
        supervisorCredentialDialog.setCancelable(true);
        // Only onAllowed is implemented here, so the delete and finish run from that path alone.
        supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.VOID_RECEIPT, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
          @Override
          public void onAllowed(String strSupervisorId) {
            // A null receipt skips the delete, but the activity still finishes.
            if (receipt != null) {
              // The helper is opened for this one delete and closed right after it.
              DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
              CartReceipt_Constant.deleteReceiptRecordOnId(dataSqlHelper, receipt.getReceiptID());
              dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }
            activity.finish();
          }
        });
        supervisorCredentialDialog.show(ft, "SupervisorCredentialDia");
      }
    });
    alert.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        alert.dismiss();
      }
    });
    alert.show();
  }

}
