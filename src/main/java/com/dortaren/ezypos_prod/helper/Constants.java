/*
 * Holds app-wide constants: key names for stored values, shared date formats, base addresses for
 * the server, company identifiers, page sizes, printer settings and request codes. The key strings
 * are names, so code that writes a value and code that reads it must use the same constant. Each
 * date format is a single shared SimpleDateFormat instance. SimpleDateFormat is not thread-safe,
 * so concurrent use from several threads needs care.
 */
package com.dortaren.ezypos_prod.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class Constants {
    public static final String CURRENT_DEVICE_ID = "current_device_id";
    public static final String CURRENT_GKASH_PAYMENT_TYPE = "curr_gkash_payment_type";
    public static final String CURRENT_GKASH_REFERENCE_NO = "curr_gkash_reference_no";
    public static final String CURRENT_RECEIPT_ID = "curr_receipt_id";

    /**
     * DATE_FORMAT and DATE_FORMAT_DATE_UNTIL_SECOND_SS use the same pattern. Every format uses the
     * device's default locale, so month names and am/pm markers follow the device language.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat DATE_FORMAT_MINUTE = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    /**
     * This is day-first, while DATE_FORMAT_MINUTE above is month-first, so a string must be parsed
     * with the same format that produced it.
     */
    public static final DateFormat DATE_FORMAT_MINUTE_MYR = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final DateFormat DATE_FORMAT_DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat DATE_FORMAT_DATE_ONLY_SHOW = new SimpleDateFormat("d MMMM yyyy");
    public static final DateFormat DATE_FORMAT_DATE_UNTIL_SECOND_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat DATE_FORMAT_DATE_UNTIL_MILLIS_SSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Produces 17 digits with no separators, including milliseconds.
     */
    public static final DateFormat DATE_FORMAT_DATE_UNTIL_MILLIS_SSS_FOR_ID = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * hh is the 12-hour clock, and the trailing a marker is what tells morning from afternoon.
     */
    public static final DateFormat DATE_FORMAT_WEB_API = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
    public static final DateFormat DATE_FORMAT_BUSINESS = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
    public static final DateFormat DATE_FORMAT_DATE_ONLY_FOR_FILTER = new SimpleDateFormat("dd/MM/yyyy");
    public static final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
    public static final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");
    /**
     * This is written in the pattern of DATE_FORMAT_DATE_UNTIL_MILLIS_SSS, so that format can
     * parse it.
     */
    public static final String EARLY_DATE = "1900-01-01 00:00:00.000";
    /**
     * Base addresses for the web API and the waiter-order service.
     */
    public final static String API_DOMAIN = "https://pos-api.example/pos_api";
    public final static String WAITER_ORDER_DOMAIN = "https://pos-api.example/waiterorder";

    public final static String EZY_SHARE = "EZYSHARE";
    public final static String SUPER_7 = "SUPER_7";
    public final static String NSK = "NSK";

    /**
     * Row counts per page, with a larger page for product lists.
     */
    public final static int LIMIT_PAGE = 10;
    public final static int LIMIT_PAGE_PRODUCT = 30;
    public final static int LIMIT_SALES_UNCLOSED = 20;

    public final static String ADMIN_PASSWORD = "<ADMIN_PASSWORD>";

    public final static String IS_REMEMBER_ME = "IS_REMEMBER_ME";
    public final static String USERNAME = "USERNAME";
    public final static String PASSWORD = "PASSWORD";
    public final static String MULTI_LINGUAL_PICK = "MULTI_LINGUAL_PICK";
    public final static String MEMBER_ID = "MEMBER_ID";
    public final static String MEMBER_PLACES = "member_places_to_search";

    public final static String CURRENT_APP_VERSION = "current_app_version__";
    public final static String APP_NEW_UPDATE = "app_NEW_UPDATE_";
    public final static String APP_FORCE_UPDATE = "app_force_UPDATE_";
    public final static String APP_CONFIG_CHANGE = "app_config_change_";

    public static final String WEB_API_DOMAIN = "ezypos_web_api_domain";

    public static final String E_MENU_CLICK = "e_menu_click";

    public static final String PICKER_PRINTER = "e_picker_printer";
    public static final String WIFI_PRINTER = "wifi_printer";
    /**
     * 20 * 1000, which is 20 seconds when read as milliseconds.
     */
    public static final int TIMEOUT_WIFI_PRINTER = 20 * 1000;

    //if zxing or fingerprint barcode put here must > 255
    public static final int ZXING_BARCODE_SCANNER = 876;

    /**
     * Request codes are kept below 65536, the limit FragmentActivity places on request codes.
     */
    public final static int PERMISSION_STORAGE = 65282;
    public final static int PERMISSION_NOTIFICATIONS = 65282;
    public final static int PERMISSION_BUNDLE = 65283;
    public final static int PERMISSION_CAMERA = 65285;
    public final static int PERMISSION_STORAGE_FOR_SYNC = 65286;

    public final static String IS_OFF_SERVICE_BRANCH_MANAGER = "is_off_service_branch__";
}
