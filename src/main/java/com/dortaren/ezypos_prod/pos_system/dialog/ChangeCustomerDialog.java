/*
 * Runs as a dialog-styled activity that attaches a looked-up customer to the current cart receipt.
 * A lookup value comes from an NFC card UID (foreground dispatch enabled in onResume, disabled in
 * onPause, tags delivered to onNewIntent), a QR scan, or manual entry; all three feed
 * onSearchCustomer, whose request calls back onCompleteGETMemberInfo to show the member and store
 * customerInfo. Done then saves that customer on the receipt, deletes the receipt's cart products
 * (after a confirmation when any exist) and returns the customer to the caller. The visibility of
 * the two panels serves as the flag for whether a member is loaded.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.dialog.SingleTextBoxDialog;
import com.dortaren.ezypos_prod.helper.BetterActivityResult;
import com.dortaren.ezypos_prod.helper.ICompleteGETMemberInfo;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.request.GETCustomerInfoSuper7FromInput;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChangeCustomerDialog extends AppCompatActivity implements View.OnClickListener, ICompleteGETMemberInfo {
    public static final String TAG = "ChangeCustomerDialog";
    public static final String TAG_CUS_INFO = "ChangeCustomerInfo";
    /**
     * Receipt parcelled in by the caller under the extra key MainPosSystemActivity; its ID selects
     * which cart rows are checked, updated and deleted on Done.
     */
    private MdlCartReceipt cartReceipt = null;
    private DownloadedDataSqlHelper dataSqlHelper;

    /**
     * Set only by onCompleteGETMemberInfo; Done requires it to be non-null.
     */
    private MdlCustomerInfo customerInfo = null;
    private RelativeLayout llInstructionToScan;
    private RelativeLayout llCustomerDetail;
    private TextView tvCustomerCardNo;
    private TextView tvCustomerName;
    NfcAdapter nfcAdapter;
    /**
     * Built in onResume to relaunch this same activity with SINGLE_TOP, so a scanned tag reaches
     * onNewIntent on the running instance.
     */
    PendingIntent pendingIntent;

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is fetched again on each resume; a device with no NFC only gets an alert,
        // and the QR and manual paths stay usable.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Utils.showAlert(this, getString(R.string.lbl_alert), getString(R.string.message_nfc_is_not_available_for_this_device));
        } else if (!nfcAdapter.isEnabled()) {

            // NFC switched off: a non-cancelable alert is posted to the main thread, and its OK
            // button finishes the activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.lbl_alert));
                alert.setMessage(getString(R.string.message_your_nfc_reader_is_currently_turned_off_please_turn_on_your_phone_nfc_reader_in_setting_and_re_try_again));
                alert.setCancelable(false);
                alert.setButton(getString(R.string.lbl_ok), (dialog, which) -> {
                    finish();
                    alert.dismiss();
                });
                alert.show();
            });
        } else { // NFC enabled

            // Android 12 (S) and later require an explicit mutability flag; it is mutable so the
            // system can add the tag extras when it fills in the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            }
            IntentFilter[] filter = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
            String[][] techList = new String[][]{
                    new String[]{NfcA.class.getName(), Ndef.class.getName(), IsoDep.class.getName()}
            };
            // Only ACTION_TAG_DISCOVERED intents are dispatched while in the foreground; onPause
            // turns this off, as the platform requires before the activity leaves the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filter, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_customer_dialog);
        // Tapping outside the dialog-styled window finishes the activity without setting a result.
        this.setFinishOnTouchOutside(true);
        this.dataSqlHelper = new DownloadedDataSqlHelper(this);
        cartReceipt = getIntent().getParcelableExtra("MainPosSystemActivity");

        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel_customer)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_done_customer)).setOnClickListener(this);

        llInstructionToScan = findViewById(R.id.ll_instruction_scan_card);
        llCustomerDetail = findViewById(R.id.ll_customer_detail);
        // Start in the scan view; Done checks these two visibilities to know whether a member has
        // been loaded.
        llInstructionToScan.setVisibility(View.VISIBLE);
        llCustomerDetail.setVisibility(View.GONE);

        tvCustomerCardNo = findViewById(R.id.tv_member_cardno);
        tvCustomerName = findViewById(R.id.tv_member_name);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_cancel_customer:
                // Returns to the scan view; customerInfo is kept, but Done stays blocked because
                // the detail panel is hidden until a new lookup succeeds.
                llInstructionToScan.setVisibility(View.VISIBLE);
                llCustomerDetail.setVisibility(View.GONE);
                break;
            case R.id.btn_done_customer:
                if (llInstructionToScan.getVisibility() == View.GONE &&
                        llCustomerDetail.getVisibility() == View.VISIBLE &&
                        customerInfo != null) {

                    List<MdlCartProduct> listProduct = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, cartReceipt.getReceiptID());
                    // With products on the receipt the user must confirm, and CANCEL only closes
                    // the prompt, leaving cart and customer unchanged; with an empty cart the same
                    // steps run at once.
                    if (listProduct.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        AlertDialog alert = builder.create();
                        alert.setTitle("Attention");
                        alert.setMessage("Continue this action will delete current cart.");
                        alert.setCancelable(true);
                        alert.setButton("CONTINUE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alert.dismiss();
                                // Order in both branches: mark the customer as not walk-in, store
                                // it on the receipt, delete the receipt's cart products, then
                                // return the customer as RESULT_OK under TAG_CUS_INFO and finish.
                                customerInfo.setWalkInCustomer(false);
                                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ChangeCustomerDialog.this);
                                CartCustomer_Constant.updateCustomerForCurrReceipt(dataSqlHelper, cartReceipt.getReceiptID(), customerInfo);
                                dataSqlHelper.deleteCartProductReceipt(cartReceipt.getReceiptID());
                                Intent i = new Intent();
                                i.putExtra(TAG_CUS_INFO, customerInfo);
                                setResult(RESULT_OK, i);
                                finish();
                            }

                        });
                        alert.setButton2("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alert.dismiss();
                            }

                        });

                        alert.show();
                    } else {
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ChangeCustomerDialog.this);
                        customerInfo.setWalkInCustomer(false);
                        CartCustomer_Constant.updateCustomerForCurrReceipt(dataSqlHelper, cartReceipt.getReceiptID(), customerInfo);
                        dataSqlHelper.deleteCartProductReceipt(cartReceipt.getReceiptID());
                        Intent i = new Intent();
                        i.putExtra(TAG_CUS_INFO, customerInfo);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Common end point of the NFC, QR and manual paths; the request gets this activity as both
     * context and ICompleteGETMemberInfo, so a found member arrives at onCompleteGETMemberInfo.
     */
    void onSearchCustomer(String val) {
        EzyPosApplication.getSharedPreferencesServerConfig();
        String userServer = "";
        String passServer = "";
        String dbServer = "";
        new GETCustomerInfoSuper7FromInput().requestComplete(val, userServer, passServer, dbServer, this, this);
    }

    @Override
    public void onCompleteGETMemberInfo(MdlCustomerInfo mdl) {
        llInstructionToScan.setVisibility(View.GONE);
        llCustomerDetail.setVisibility(View.VISIBLE);

        tvCustomerCardNo.setText(mdl.getCardNo());
        tvCustomerName.setText(mdl.getName());
        customerInfo = mdl;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String action = intent.getAction();


            // Any of the three NFC actions with a tag reads its UID; other actions show a short
            // Invalid toast, and exceptions are only logged.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                if (tag != null) {

                    ReadNfcA(tag);
                }
            } else {
                Toast.makeText(this, "Invalid", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "onNewIntent: " + e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; each requested permission is tested live, a
        // PERMISSION_DENIED (-1) stops the loop with false, and an empty array also leaves false,
        // so the scanner opens only when every one is granted.
        boolean isAllowed = false;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) == -1) {
                isAllowed = false;
                break;
            } else {
                isAllowed = true;
            }
        }
        if (isAllowed) {
            Intent i = new Intent(this, QrScannerActivity.class);
            activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                @Override
                public void onActivityResult(@NonNull ActivityResult result) {
                    int resultCode = result.getResultCode();
                    Intent data = result.getData();
                    if (resultCode == RESULT_OK && data != null) {
                        String resultScan = data.getStringExtra("Scanner_Result");
                        onSearchCustomer(resultScan);
                    }
                }
            });
        }
    }

    public void onScanQrCode(View view) {
        // Android 13 and later check only CAMERA before scanning but ask for CAMERA with
        // READ_MEDIA_IMAGES; older versions need CAMERA plus external storage read and write. A
        // request ends in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(this, QrScannerActivity.class);
                activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                    @Override
                    public void onActivityResult(@NonNull ActivityResult result) {
                        int resultCode = result.getResultCode();
                        Intent data = result.getData();
                        // The scanner returns its text in the Scanner_Result extra; a cancelled
                        // scan or missing data does nothing.
                        if (resultCode == RESULT_OK && data != null) {
                            String resultScan = data.getStringExtra("Scanner_Result");
                            onSearchCustomer(resultScan);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.CAMERA,
                                android.Manifest.permission.READ_MEDIA_IMAGES
                        }, 514);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(this, QrScannerActivity.class);
                activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                    @Override
                    public void onActivityResult(@NonNull ActivityResult result) {
                        int resultCode = result.getResultCode();
                        Intent data = result.getData();
                        if (resultCode == RESULT_OK && data != null) {
                            String resultScan = data.getStringExtra("Scanner_Result");
                            onSearchCustomer(resultScan);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.CAMERA,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 514);
            }
        }

    }

    public void onInsertManually(View view) {
        // Text entered in the single text box is searched the same way as a card or QR value.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SingleTextBoxDialog singleTextBoxDialog = new SingleTextBoxDialog();
        singleTextBoxDialog.setCallback(new SingleTextBoxDialog.ICompleteSingleTextBoxDialog() {
            @Override
            public void onCompleteSingleTextBoxDialog(String val) {
                onSearchCustomer(val);
            }
        });
        singleTextBoxDialog.setCancelable(true);
        singleTextBoxDialog.show(ft, TAG);
    }


    /**
     * Created in a field initializer, so registration happens while the activity is constructed,
     * before it starts, which activity-result registration requires.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);


    /**
     * Turns the tag ID into the decimal lookup value: bytes become hyphen-separated hex, the
     * trailing hyphen is cut, and get10DigitDecimal reads the bytes in reverse order. For ID bytes
     * 04 A1 the string is 04-A1 and the lookup value is 41220. An empty ID makes substring throw,
     * which is only logged.
     */
    private void ReadNfcA(Tag tag) {
        try {
            byte[] id = tag.getId();
            String UID = byteArrayToString(id);
            UID = UID.substring(0, UID.length() - 1);
            Log.d(TAG, "ReadNfcA: " + UID);
            long read10DigitDecimal = get10DigitDecimal(UID);
            Log.d(TAG, "ReadNfcA: " + UID + " | " + read10DigitDecimal);
            onSearchCustomer(String.valueOf(read10DigitDecimal));
        } catch (Exception e) {
            Log.e(TAG, "ReadNfcA: " + e);
        }
    }

    private long get10DigitDecimal(String uid) {

        // reverseHex turns 04-A1 into A1-04, and the regex removes every character except digits,
        // letters and caret, leaving A104.
        char[] charAt = reverseHex(uid).replaceAll("[^0-9^a-z^A-Z]", "").toCharArray();

        long[] decimalAt = new long[charAt.length];

        for (int i = 0; i < charAt.length; i++) {
            // Each character is parsed as one hex digit, so A becomes 10; a letter outside A to F
            // throws, and ReadNfcA logs it.
            decimalAt[i] = Integer.parseInt(String.valueOf(charAt[i]), 16);
        }
        Collections.reverse(Collections.singletonList(decimalAt));
        for (int i = 0; i < decimalAt.length; i++) {
            String v = String.format("%d * %d^%d = ", decimalAt[i], 16, Math.abs(i - (decimalAt.length - 1)));
            // Each digit is weighted by 16 to the power of its distance from the right end: for
            // A104 that is 10*4096, 1*256, 0*16 and 4*1, which addAll sums to 41220.
            decimalAt[i] = decimalAt[i] * power(Math.abs(decimalAt.length - 1 - i));
            System.out.println(v + decimalAt[i]);
        }

        return addAll(decimalAt);
    }

    /**
     * Returns 16 raised to exp by repeated multiplication; exp 0 gives 1, and the only caller
     * passes a non-negative value through Math.abs.
     */
    static long power(int exp) {
        int val = 16;
        long res = 1;
        while (exp != 0) {
            res = res * val;
            exp--;
        }
        return res;
    }

    static long addAll(long[] val) {
        long toReturn = 0;
        for (long a : val) {
            toReturn += a;
        }
        return toReturn;
    }

    /**
     * Each byte becomes two uppercase hex digits and a hyphen; the format treats a negative byte
     * as unsigned, so (byte)0xA1 gives A1-.
     */
    static String byteArrayToString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte d : data) {
            hex.append(String.format("%02X-", d));
        }
        return hex.toString();
    }

    /**
     * Splits on hyphens, reverses the groups and rejoins them with hyphens, the final substring
     * dropping the last hyphen.
     */
    static String reverseHex(String value) {
        String[] splitData = value.split("-");
        List<String> list = new ArrayList<>(Arrays.asList(splitData));
        Collections.reverse(list);
        StringBuilder hex = new StringBuilder();
        for (String s : list) {
            hex.append(String.format("%s-", s));
        }
        String res = hex.toString();
        int lastIndex = res.length();
        return res.substring(0, lastIndex - 1);
    }
}
