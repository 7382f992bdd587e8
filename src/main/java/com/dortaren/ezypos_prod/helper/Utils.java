/*
 * Static helpers for the point-of-sale app, grouped loosely by task. Dialogs, tooltips,
 * bottom-sheet animation and view toggling serve the UI, and price and decimal formatters produce
 * the strings shown to users. refreshRunNo reads the local receipt tables for the highest run
 * number, and generateReceiptID pads such a number into a receipt ID. Text can also be rendered
 * into black-on-white bitmaps. The class keeps no shared state beyond its log tag, so its methods
 * can be called in any order. A few methods reach outside the process: database backup and native
 * logs go to background jobs through enqueueWork, and the terminal-log upload makes a blocking
 * HTTP POST.
 */
package com.dortaren.ezypos_prod.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.MdlRestoreInfo;
import com.dortaren.ezypos_prod.models.MdlTerminalLog;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlScannerVolumeSound;
import com.dortaren.ezypos_prod.request.service_background_process.NativeLogService;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.BackUpLocalDatabase;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant.STATUS_RECEIPT;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final holder of static methods only; nothing here is meant to be instantiated or subclassed.
 */
public final class Utils {
  private static final String TAG = "Utils";

  //show Alert Dialog
  public static void showAlert(Context activity, String title, String message) {
    // The dialog is created first and configured afterwards, so the click listener can capture the
    // final alert reference and dismiss it directly.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    AlertDialog alert = builder.create();
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setCancelable(true);

    // The single-argument setButton fills the dialog's positive slot, and the dialog stays
    // cancelable by back press or an outside touch.
    alert.setButton(activity.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        alert.dismiss();
      }
    });
    alert.show();
  }

  /**
   * function to verify if service is running
   * @param context Context
   * @param serviceClass Class<?>
   */
  public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
    // Compares fully qualified class names, so a service with the same simple name in another
    // package never matches; a null manager yields false.
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only the top activity of each task is checked, so an activity lying under another one in the
   * same task is reported as not running.
   */
  public static boolean isActivityRunning(Context context, Class<?> activityClass) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
      for (ActivityManager.RunningTaskInfo task : tasks) {
        if (task.topActivity != null && activityClass.getName().equals(task.topActivity.getClassName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * function to know if the foreground activity is your activity/application or not
   * @param context Context
   * @return Boolean
   */
  @SuppressWarnings("deprecation")
  public static boolean isAppInBackground(Context context) {
    // Picks the detection method by API level, and any exception along the way reports the app as
    // in the foreground (false).
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (am != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // above 5.0 methods
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // above 6.0 methods
            List<ActivityManager.AppTask> taskList;
            // The labeled block is a guard: when the task list is null or empty the method returns
            // false, otherwise it breaks out and inspects the first task.
            plain_list:
            {
              if ((taskList = am.getAppTasks()) != null && !taskList.isEmpty()) {
                break plain_list;
              }
              return false;
            }
            ActivityManager.AppTask topTask = taskList.get(0);
            ActivityManager.RecentTaskInfo recentTaskInfo = topTask.getTaskInfo();
            // On Android 6.0 and later the first app task is treated as the top one, and the app
            // counts as in the background when that task's base activity belongs to another
            // package.
            return !recentTaskInfo.baseActivity.getPackageName().equals(context.getPackageName());
          }
          // Between 5.0 and 6.0 the app's own process is found by name, and it is in the
          // background unless its importance is foreground or visible; if no process matches, the
          // method falls through and returns false.
          List<ActivityManager.RunningAppProcessInfo> procList;
          if ((procList = am.getRunningAppProcesses()) != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : procList) {
              if (processInfo.processName.equals(packageName)) {
                return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
              }
            }
          }
        } else {
          // below 5.0 methods
          List<ActivityManager.RunningTaskInfo> recentTaskInfos = am.getRunningTasks(1);
          if (!recentTaskInfos.isEmpty()) {
            // more than 0 applications are running and open
            ActivityManager.RunningTaskInfo recentInfo = recentTaskInfos.get(0);
            return !recentInfo.topActivity.getPackageName().equals(context.getPackageName());
          }
        }
      }

      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * function to verify if string contain any chinese character or not
   * @param inputString String
   * @return Boolean
   */
  public static boolean containsChineseCharacters(String inputString) {
    // Checks one char at a time and returns on the first hit, so an empty string returns false;
    // surrogate pairs are tested as separate chars, so characters outside the basic plane are not
    // recognised.
    for (int i = 0; i < inputString.length(); i++) {
      char c = inputString.charAt(i);
      // Before Android N, Character.UnicodeScript is not available, so a regex range over the
      // common CJK ideograph block is used; from N on, any char whose script is HAN matches.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        String regex = ".*[\\u4e00-\\u9fa5]+.*";
        if (String.valueOf(c).matches(regex)) {
          return true;
        }
      } else {
        if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Not cancelable, so the user must pick a button; OK only closes the dialog, and the second
   * button closes it and then calls retry.onRetry().
   */
  public static void showAlertRetry(Context activity, String title, String message, final IRetry retry) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    AlertDialog alert = builder.create();
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setCancelable(false);

    alert.setButton(activity.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        alert.dismiss();
      }
    });

    // setButton2 fills the dialog's negative slot, so the retry action sits on that button, not on
    // the positive one.
    alert.setButton2(activity.getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        alert.dismiss();
        retry.onRetry();
      }
    });

    alert.show();
  }

  /**
   * Same flow as showAlertRetry with caller-chosen labels: negativeMessage labels the close-only
   * button and positiveMessage labels the button that triggers retry.
   */
  public static void showAlertRetryWithCustomButtonMessage(Context activity, String title, String message, String positiveMessage, String negativeMessage, final IRetry retry) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    AlertDialog alert = builder.create();
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setCancelable(false);

    alert.setButton(negativeMessage, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        alert.dismiss();
      }
    });

    alert.setButton2(positiveMessage, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        alert.dismiss();
        retry.onRetry();
      }
    });

    alert.show();
  }

  //    Animate Bottom Sheet reveal
  public static void animateRevealBottomUp(Context context, boolean isHide, View vBottomSheetView) {
    // Hiding plays slide_up and sets the view to GONE, and showing plays slide_down and sets it to
    // VISIBLE; the animation is attached before the visibility change so the change animates.
    Animation slideUp = null;

    //hide - animation up and gone, otherwise - animation down and visible
    if (isHide) {
      slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
    } else {
      slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_down);  //slide down
    }

    if (slideUp != null) {
      vBottomSheetView.setAnimation(slideUp);
      vBottomSheetView.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }

  }

  //this for paging limit count: skip 0 gives limit 10, skip 11 gives limit 20
  public static final int countLimitForPaging(int skip) {
    //sum 10 to skip
    int result = skip + 10;
    //will check skip if not 0 will deduct 1
    if (skip != 0) result--;
    //return result
    return result;
  }

  /**
   * Shows a focusable popup anchored just below parentView and closes it by itself after three
   * seconds.
   */
  public static void showToolTip(Context mContext, View parentView, String strTitle) {

    final PopupWindow popupWindow = new PopupWindow(mContext);
    popupWindow.setFocusable(true);

    LayoutInflater inflater = (LayoutInflater)
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with a null parent, so layout params in the root of the tooltip layout are ignored
    // and the popup's WRAP_CONTENT size applies.
    View layout = inflater.inflate(R.layout.tooltip_layout, null);

    TextView textView = layout.findViewById(R.id.tv_message);
    textView.setText(strTitle);

    popupWindow.setContentView(layout);
    popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

    popupWindow.setFocusable(true);

    int OFFSET_X = 0;
    int OFFSET_Y = 0;

    // Displaying the popup below the view, + offsets.
    popupWindow.showAsDropDown(parentView, OFFSET_X, OFFSET_Y);

    // new Handler() binds to the calling thread's Looper, so this must be called from a thread
    // with a Looper, normally the UI thread; the isShowing check avoids dismissing a popup the
    // user already closed.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (popupWindow.isShowing()) {
          popupWindow.dismiss();
        }
      }
    }, 3000);
  }

  //get Latest Run No
  public static int refreshRunNo(DownloadedDataSqlHelper sqlHelper, int iRunNo) {
    // Returns the larger of the passed run number and the highest run_no among locally stored
    // receipts in the five finished statuses; with no such receipts the input comes back
    // unchanged.
    int results = iRunNo;

    List<MdlCartReceipt> listReceipt = CartReceipt_Constant.getReceiptOnStatus(sqlHelper, STATUS_RECEIPT.PAID);
    listReceipt.addAll(CartReceipt_Constant.getReceiptOnStatus(sqlHelper, STATUS_RECEIPT.POST));
    listReceipt.addAll(CartReceipt_Constant.getReceiptOnStatus(sqlHelper, STATUS_RECEIPT.CLOSE));
    listReceipt.addAll(CartReceipt_Constant.getReceiptOnStatus(sqlHelper, STATUS_RECEIPT.REFUNDED_CLOSE));
    listReceipt.addAll(CartReceipt_Constant.getReceiptOnStatus(sqlHelper, STATUS_RECEIPT.REFUNDED));

    //check size
    if (listReceipt.size() > 0) {
      List<Integer> listInt = new ArrayList<>();
      for (MdlCartReceipt mdl : listReceipt) {
        listInt.add(mdl.getRun_no());
      }
      // Example: stored run numbers 3, 20 and 17 with iRunNo 15 give a local maximum of 20, so 20
      // is returned; with iRunNo 25 the result stays 25.
      int iRunNoOnLocal = Collections.max(listInt);

      if (iRunNoOnLocal > iRunNo) {
        results = iRunNoOnLocal;
      }
    }

    return results;
  }

  //E_AGENT_LEVEL ordinal to Enum, throws IOException if the ordinal value is out of range
  public static E_AGENT_LEVEL agentLevelOrdinalToEnum(int ordinal) throws IOException {
    // Maps an ordinal back to the enum by position in values(), so reordering the enum constants
    // changes every stored mapping.
    E_AGENT_LEVEL[] level = E_AGENT_LEVEL.values();
    if (ordinal < 0 || ordinal >= level.length) {
      throw new IOException("Level Not Found");
    } else {
      return level[ordinal];
    }
  }

  /**
   * Matches the stored string against each constant's value; any unknown string maps to NONE, and
   * a null argument throws because equals is called on it.
   */
  public static EPickerPrinter convertStrToPickerPrinter(String ePickerPrinter){
    if(ePickerPrinter.equals(EPickerPrinter.WIFI.getValue())) return EPickerPrinter.WIFI;
    else if(ePickerPrinter.equals(EPickerPrinter.BLUETOOTH.getValue())) return EPickerPrinter.BLUETOOTH;
    else if(ePickerPrinter.equals(EPickerPrinter.BUILT_IN.getValue())) return EPickerPrinter.BUILT_IN;
    else return EPickerPrinter.NONE;
  }

  /**
   * Reads the saved picker-printer value under the "e_picker_printer" key, falling back to NONE's
   * value; convertStrToPickerPrinter turns the result into the enum.
   */
  public static String getPickerPrinter(SharedPreferences sharedPreferences){
    return sharedPreferences.getString("e_picker_printer",EPickerPrinter.NONE.getValue());
  }

  /**
   * Formats to two decimals and compares the digits after the first dot with "00"; for example
   * 12.004f gives "12.00" and true, while 12.5f gives "12.50" and false.
   */
  public static boolean hasZeroDecimals(float number) {
    String converted = setDecimal2Points(number);
    String decimalPart = converted.substring(converted.indexOf(".") + 1);
    return decimalPart.equals("00");
  }

  /**
   * Passing flag 0 asks for basic package info only; the lookup serves purely as an existence
   * check, and NameNotFoundException means not installed.
   */
  public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
    try {
      packageManager.getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Reads the current cashier, closes the database, and only then queues a backup job that carries
   * the cashier as an extra.
   */
  public static void onBackUpLocalDatabase(Context context) {
    try {
      DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
      MdlCashierInfo mdlCashierInfo;
      // A SQLiteException, such as a locked database, skips the backup silently instead of failing
      // the caller.
      try {
        mdlCashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
      } catch (SQLiteException e) {
        Log.w(TAG, "Backup skipped: DB locked or in use.");
        return;
      } finally {
        // The finally block closes the helper on both the success and the early-return path, so
        // the backup job never finds this connection still open.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
      }
      // If DB is not locked, proceed
      if (mdlCashierInfo != null) {
        Intent serviceBK = new Intent(context, BackUpLocalDatabase.class);
        // putExtra with a model object requires MdlCashierInfo to be Serializable or Parcelable;
        // the backup job reads it back under the key "BackUpLocalDatabase".
        serviceBK.putExtra("BackUpLocalDatabase", mdlCashierInfo);
        BackUpLocalDatabase.enqueueWork(context, serviceBK);
      }
    } catch (Exception e) {
      Log.e(TAG, "onBackUpLocalDatabase outer: " + e.getMessage());
    }
  }

  /**
   * Caps the longer side at maxLength and keeps the aspect ratio; a bitmap already within the
   * limit is returned as the same instance, not a copy.
   */
  public static Bitmap resizeBitmap(Bitmap bitmap, int maxLength) {
    try {
      if (bitmap.getHeight() >= bitmap.getWidth()) {
        if (bitmap.getHeight() <= maxLength) {
          return bitmap;
        }
        // Example for a tall image: 1000x2000 with maxLength 500 gives a ratio of 0.5, so the
        // result is 250x500; square images take this branch too.
        double aspectRatio = (double)bitmap.getWidth()/(double)bitmap.getHeight();
        int targetWidth = (int) (maxLength * aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, targetWidth, maxLength, false);
      } else {
        if (bitmap.getWidth() <= maxLength) {
          return bitmap;
        }
        // Example for a wide image: 2000x1000 with maxLength 500 gives 500x250; any failure while
        // scaling returns the original bitmap.
        double aspectRatio = (double)bitmap.getHeight()/(double)bitmap.getWidth();
        int targetHeight = (int) (maxLength * aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, maxLength, targetHeight, false);
      }
    }
    catch (Exception e){
      return bitmap;
    }
  }

  /**
   * Builds a fixed-width line with the name on the left and the value on the right, using
   * countTextInUniCode as the column measure.
   */
  public static String createdSpaceWithWord(String pr_name, String val, int TOTAL_WORD) {
    StringBuilder sbData = new StringBuilder();
    //append product name
    sbData.append(pr_name);

    //count
    int data1 = countTextInUniCode(pr_name);

    int data2 = countTextInUniCode(val);
    // Example: "Tea" (3) and "5.00" (4) with TOTAL_WORD 20 give 13 spaces; if the two texts
    // together exceed the total, countSpace is negative, the loop adds nothing and the texts
    // touch.
    int countSpace = TOTAL_WORD - (data1 + data2);

    //append space for setline
    for (int i = 0; i < countSpace; i++) {
      sbData.append(" ");
    }

    sbData.append(val);

    return sbData.toString();
  }

  /**
   * Estimates display width from the length of each char's hex code: a char from U+0010 to U+00FF
   * yields two hex digits and counts as one, while one at U+1000 or above, such as a CJK
   * ideograph, yields four and counts as two.
   */
  public static int countTextInUniCode(String text) {
    StringBuilder unicodes = new StringBuilder();
    for (char ch : text.toCharArray()) {
      unicodes.append(Integer.toHexString(ch));
    }

    Integer result = 0;

    //every 2 hex digits count as one
    if (text.length() > 0) result = unicodes.toString().length() / 2;

    return result;
  }

  /**
   * Left-pads the run number with zeros to repeatLength digits after the unique code, for example
   * code "A", run 42 and length 6 give "A000042"; a run number already longer than repeatLength is
   * appended unpadded.
   */
  public static String generateReceiptID(String strUniqueCode, int iRunNo, int repeatLength) {
    StringBuffer sbCmd = new StringBuffer();
    if (String.valueOf(iRunNo).length() <= repeatLength) {
      for (int i = 0; i < (repeatLength - String.valueOf(iRunNo).length()); i++) {
        sbCmd.append("0");
      }

      //if the padding is longer than the repeat length, retry with a bigger length
      if (sbCmd.toString().length() > repeatLength) return "" + generateReceiptID(strUniqueCode, iRunNo, repeatLength + 1);

      return strUniqueCode + sbCmd.toString() + iRunNo;
    } else {
      return strUniqueCode + iRunNo;
    }
  }

  /**
   * Same padding without a prefix, for example run 7 with length 4 gives "0007", and run 12345
   * with length 4 gives "12345".
   */
  public static String generateReceiptIDWithoutUniqueCode(int iRunNo, int repeatLength) {
    StringBuffer sbCmd = new StringBuffer();
    if (String.valueOf(iRunNo).length() <= repeatLength) {
      for (int i = 0; i < (repeatLength - String.valueOf(iRunNo).length()); i++) {
        sbCmd.append("0");
      }

      //if the padding is longer than the repeat length, retry with a bigger length
      if (sbCmd.toString().length() > repeatLength)
        return "" + generateReceiptIDWithoutUniqueCode(iRunNo, repeatLength + 1);

      return sbCmd.toString() + iRunNo;
    } else {
      return String.valueOf(iRunNo);
    }
  }

  public static boolean isEven(int num){
    return num % 2 == 0;
  }

  //cal product paging
  //for get count the number of page
  public static int calcPagePagingProduct(int totalCount){
    try {
      int count = (int) Math.ceil(totalCount / 30.0);
      return count + 1;
    } catch (Exception e){
      return 0;
    }
  }

  /**
   * Toggles between VISIBLE and GONE, never INVISIBLE, so a hidden view gives up its layout space.
   */
  public static void showView(View view, boolean isShow) {
    if (isShow) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  //change number to 2 decimal points
  public static String setDecimal2Points(float value){
    // String.format uses the default locale, so the decimal separator follows the device language.
    String results = String.format("%.2f", value);
    //this function for set zero if value is zero
    //for the value like -0.00 is not including negative value
    if (value == 0) {
      results = results.replace("-", "");
    }
    //this function for set zero if value is zero
    //for the value like -0.00 is not including negative value
    if (results.equals("0.00")) results = results.replace("-", "");
    return results;
  }

  //return only the products list of the receipt
  public static List<MdlCartProduct> separatingListCartProduct(MdlWholePackCart mdlWholePackCart){
    // Only the products of the outgoing receipt are returned, and it is the receipt's own list,
    // not a new one.
    return mdlWholePackCart.getReceiptOut().getListProduct();
  }

  //calculate the percentage
  public static double calPercentage(double percentage, float number){
    // The float is widened to double before multiplying; for example 10 percent of 250 gives 25.0.
    return (number * percentage)/100;
  }

  public static String setDecimalShow(Double number){
    // The pattern "0.#" keeps at most one decimal and drops a trailing zero, so 2.0 gives "2" and
    // 3.46 gives "3.5".
    DecimalFormat df = new DecimalFormat("0.#");
    return df.format(number);
  }

  public static boolean isSystemKeyboardVisible(Context context) {
    try {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      // getInputMethodWindowVisibleHeight is not public API and is reached by reflection; if it is
      // missing or blocked on a device, the exception yields false.
      Method inputMethodWindowVisibleHeightMethod = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
      int heightDiff = (int) inputMethodWindowVisibleHeightMethod.invoke(imm);
      return heightDiff > 0;
    } catch (Exception e) {
      return false;
    }
  }

  //change number to 2 decimal points and return string with format comma
  public static String currencyCommaFormat(float value){
    // The "%," flag adds locale grouping, so 1234.5 gives "1,234.50" in a locale that groups with
    // commas and decimals with a dot.
    String results = String.format("%,.2f", value);
    //this function for set zero if value is zero
    //for the value like -0.00 is not including negative value
    if (value == 0) {
      results = results.replace("-", "");
    }
    //this function for set zero if value is zero
    //for the value like -0.00 is not including negative value
    if (results.equals("0.00")) results = results.replace("-", "");

    return results;
  }

  /**
   * Walks the whole view tree recursively, but only EditText children are switched; the root group
   * and other widgets keep their enabled state.
   */
  public static void disableEnableControls(boolean enable, ViewGroup vg){
    for (int i = 0; i < vg.getChildCount(); i++){
      View child = vg.getChildAt(i);
      if ((child instanceof EditText)){
        child.setEnabled(enable);
      }
      if (child instanceof ViewGroup){
        disableEnableControls(enable, (ViewGroup)child);
      }
    }
  }

  /**
   * Expresses the alarm stream's current level as a 0 to 1 fraction used for both channels, for
   * example level 5 of 7 gives about 0.71 left and right.
   */
  public static MdlScannerVolumeSound getScannerSoundVolume(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    float leftVolume = curVolume / maxVolume;
    float rightVolume = curVolume / maxVolume;
    return new MdlScannerVolumeSound(leftVolume,rightVolume);
  }

  //check is make a success intent to POSSysUploadTerminalLog Api or not
  public static boolean isSuccessUploadTerminalLog(MdlCashierInfo mdlCashierInfo, MdlTerminalLog mdlTerminalLog, int time_limit){
    // Sends a terminal-log record as JSON and reports true only when the server answers with HTTP
    // 201; any other status or a caught exception gives false.
    Response okHttpResponse = null;
    boolean isSuccess = false;
    try {
      SharedPreferences sPreference = EzyPosApplication.getSharedPreferencesServerConfig();
      String domain = sPreference.getString("ezypos_web_api_domain", "");
      // The endpoint is built from the domain saved in the server-config preferences.
      String url = domain + "/api/PosSysUploadTerminalLog";

      JSONObject json = new JSONObject();
      json.put("terminal", mdlCashierInfo.getTerminal());
      json.put("shop_id", mdlCashierInfo.getOutletId());
      json.put("cashier_id", mdlCashierInfo.getId());
      json.put("action", mdlTerminalLog.getAction());
      json.put("approved_by", mdlTerminalLog.getApprovedBy());
      // action_by is filled with the cashier id, the same value as cashier_id.
      json.put("action_by", mdlCashierInfo.getId());
      json.put("created_dt", mdlTerminalLog.getCreatedDT());

      // time_limit is in seconds and applies to connecting and writing only; the read timeout
      // keeps the client default.
      OkHttpClient client = new OkHttpClient().newBuilder()
          .connectTimeout(time_limit, TimeUnit.SECONDS)
          .writeTimeout(time_limit, TimeUnit.SECONDS)
          .build();
      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      RequestBody requestBody  = RequestBody.create(mediaType, json.toString());
      Request request = new Request.Builder()
          .url(url)
          .method("POST", requestBody)
          .addHeader("Content-Type", "application/json; charset=utf-8")
          .build();

      // execute is synchronous and goes through Firebase Performance's wrapper for timing, so this
      // must run off the main thread, where Android forbids network calls.
      okHttpResponse = FirebasePerfOkHttpClient.execute(client.newCall(request));

      Log.d(TAG, "isSuccessUploadTerminalLog: " + okHttpResponse.code());

      if (okHttpResponse.code() == 201) isSuccess = true;

    } catch (JSONException | IOException | IllegalArgumentException e) {
      Log.e(TAG, "isSuccessUploadTerminalLog: " + e);
      isSuccess = false;
    } finally {
      // The response is closed in finally so its connection is released whatever the outcome.
      if (okHttpResponse != null) okHttpResponse.close();
    }

    return isSuccess;
  }

  /**
   * Queues the id and message on the native log background job, which reads them back under these
   * two extra keys.
   */
  public static void PostNativeLog(Context _context, String logId, String logMessage){
    Intent serviceToken = new Intent(_context, NativeLogService.class);
    serviceToken.putExtra("NativeLogServiceId", logId);
    serviceToken.putExtra("NativeLogServiceMessage", logMessage);

    NativeLogService.enqueueWork(_context, serviceToken);
  }

  /**
   * Switches the app language and restarts the screen: sets the default locale, updates the base
   * context's resource configuration including layout direction, then opens cls and finishes the
   * current activity.
   */
  public static void updateResourceLang(Activity activity, Context context, Class<?> cls, String language) {
    Log.d(TAG, "updateResourceLang: " + language);
    Locale locale = new Locale(language);
    Locale.setDefault(locale);
    Configuration config = context.getResources().getConfiguration();
    config.setLocale(locale);
    config.setLayoutDirection(locale);
    // The configuration must be updated before the new activity starts so that its resources load
    // in the new language.
    activity.getBaseContext().getResources().updateConfiguration(config,
        activity.getBaseContext().getResources().getDisplayMetrics());

    //reload activity
    Intent refresh = new Intent(context, cls);
    context.startActivity(refresh);
    activity.finish();
  }

  /**
   * Removes a single trailing newline only, so "a\n\n" becomes "a\n"; since the text ends with
   * "\n", lastIndexOf points at that final char.
   */
  public static String removeTrailingNewLine(String text) {
    if (text.endsWith("\n")) {
      return text.substring(0, text.lastIndexOf("\n"));
    }
    return text;
  }

  /**
   * True only for a non-empty sequence of digits, so "-1" and "1.5" are false; Character.isDigit
   * also accepts digits from non-Latin scripts.
   */
  public static boolean isNumeric(CharSequence cs) {
    if (TextUtils.isEmpty(cs)) {
      return false;
    }
    final int sz = cs.length();
    for (int i = 0; i < sz; i++) {
      if (!Character.isDigit(cs.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the first entry whose name equals item, or null when none match, so callers must
   * handle null.
   */
  public static MdlRestoreInfo getRestoreInfo(List<MdlRestoreInfo> items, String item){
    for(MdlRestoreInfo mdlRestoreInfo: items){
      if(mdlRestoreInfo.getName().equals(item)) return mdlRestoreInfo;
    }
    return null;
  }

  // Method to read raw resource file to string
  public static String readTextFromRawResource(Context context, int resourceId) {
    // Reads the raw resource line by line, joins the lines with "\n" and trims the result; any
    // failure is logged and returns null instead of throwing.
    try {
      StringBuilder result = new StringBuilder();
      try (InputStream inputStream = context.getResources().openRawResource(resourceId);
           BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
        String line;
        while ((line = reader.readLine()) != null) {
          result.append(line).append("\n");
        }
      }
      return result.toString().trim(); // Trim to remove any extra newlines
    } catch (Exception e) {
      Log.e(TAG, "Error reading raw resource file: " + e.getMessage());
      return null;
    }
  }

  /**
   * Renders text in a fixed width of maxCharsPerLine widths of "W", hard-breaking every
   * maxCharsPerLine chars without regard to word boundaries.
   */
  public static Bitmap createBitmapTextWithDynamicWidth(String text, int textSize, int maxCharsPerLine, Paint.Align align) {
    // Initialize Paint
    Paint textPaint = new Paint();
    textPaint.setColor(Color.BLACK);
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setTextAlign(align);

    // Approximate width using a character, assuming fixed-size monospaced font
    float charWidth = textPaint.measureText("W"); // Using 'W' as an average wide character
    int width = (int) Math.max(maxCharsPerLine * charWidth, 1); // Ensure at least 1 pixel

    // Calculate bounds for the text
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    // Each line's height is the font's descent minus ascent; ascent is negative, so the difference
    // is the full glyph height.
    int height = (int) Math.max(metrics.descent - metrics.ascent, 1); // Ensure at least 1 pixel

    // Split text into multiple lines if it exceeds `maxCharsPerLine`
    List<String> lines = new ArrayList<>();
    if (text != null && !text.isEmpty()) {
      String[] words = text.split("\n"); // Split by newlines
      for (String word : words) {
        int wordLength = word.length();
        // Example: "ABCDEFG" with maxCharsPerLine 3 gives "ABC", "DEF" and "G"; an empty segment
        // between two newlines produces no line, so blank lines vanish.
        for (int i = 0; i < wordLength; i += maxCharsPerLine) {
          int endIndex = Math.min(i + maxCharsPerLine, wordLength);
          lines.add(word.substring(i, endIndex));
        }
      }
    }

    // Adjust height based on number of lines
    int totalHeight = Math.max(lines.size() * height, 1); // Ensure at least 1 pixel

    // Create a Bitmap with the calculated dimensions
    Bitmap bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE); // Set background color

    // Draw each line on the canvas
    for (int i = 0; i < lines.size(); i++) {
      // Subtracting the negative ascent moves the baseline down so that the glyph tops of line i
      // start at i times the line height.
      float yPos = (i * height) - metrics.ascent; // Baseline of the line
      float xPos = 0;
      // The x anchor follows the paint's text alignment: the left edge for LEFT, the middle for
      // CENTER, and the right edge for RIGHT.
      if (align == Paint.Align.LEFT) xPos = 0;
      else if (align == Paint.Align.CENTER) xPos = width / 2f;
      else xPos = width;
      canvas.drawText(lines.get(i), xPos, yPos, textPaint);
    }

    return bitmap;
  }

  /**
   * Greedily wraps space-separated words into lines no wider than maxWidthInPixels as measured by
   * the paint, then draws each line centred on a bitmap of exactly that width.
   */
  public static Bitmap createBitmapTextWithWordWrap(String text, int textSize, int maxWidthInPixels, Paint.Align align) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(textSize);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextAlign(Paint.Align.CENTER);

    // Measure text height including ascent and descent
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    int lineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

    // Prepare to split the text into lines
    List<String> lines = new ArrayList<>();
    StringBuilder currentLine = new StringBuilder();

    String[] words = text.split(" "); // Split by spaces
    for (String word : words) {
      // A word joins the current line when the combined text still fits; otherwise the current
      // line is closed and the word starts a new one, so a single word wider than the bitmap stays
      // whole and overflows the canvas.
      String testLine = (currentLine.length() == 0) ? word : currentLine + " " + word;
      if (paint.measureText(testLine) <= maxWidthInPixels) {
        currentLine = new StringBuilder(testLine);
      } else {
        // Add the current line to the list and reset
        lines.add(currentLine.toString());
        currentLine = new StringBuilder(word); // Start a new line with the current word
      }
    }

    // Add the last line to the list
    if (currentLine.length() > 0) {
      lines.add(currentLine.toString());
    }

    // Calculate the height of the bitmap
    int height = Math.max(lines.size() * lineHeight, 1); // Ensure at least 1 pixel

    // Create the Bitmap
    Bitmap bitmap = Bitmap.createBitmap(maxWidthInPixels, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE); // Background color

    // Draw each line on the canvas, centred horizontally
    for (int i = 0; i < lines.size(); i++) {
      float yPos = (i * lineHeight) - fontMetrics.ascent; // Baseline of the line
      // The paint was set to CENTER alignment, so drawing at half the width centres each line.
      float xPos = maxWidthInPixels / 2f;
      canvas.drawText(lines.get(i), xPos, yPos, paint);
    }

    return bitmap;
  }


}
