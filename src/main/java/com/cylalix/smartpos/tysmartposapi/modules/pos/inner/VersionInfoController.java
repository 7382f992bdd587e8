/*
 * Collects version and identity strings for the terminal from several sources: android.os.Build
 * fields, the kernel and board files under /proc and /sys, system properties read through
 * reflection or through TerminalApi, and replies returned by DeviceApi.transceive. The only state
 * is the two APIs passed to the constructor, so the methods do not depend on each other or on call
 * order. Most failures are turned into return values instead of being thrown, such as
 * "Unavailable", an empty string, null, the literal text "null" or the raw hex reply, depending on
 * the method.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

import android.os.Build;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionInfoController {

    /**
     * Both APIs are stored as given; the DeviceApi methods below check theirs for null, but the
     * TerminalApi methods call it directly.
     */
    private TerminalApi mTerminalApi;
    private DeviceApi mDeviceApi;

    public VersionInfoController(DeviceApi deviceApi,TerminalApi terminalApi) {
        this.mDeviceApi = deviceApi;
        this.mTerminalApi = terminalApi;
    }

    /**
     * Prefers the display id when it already contains the incremental build number, since it then
     * carries at least as much text. For example, DISPLAY "QP1A.123 eng.20" with INCREMENTAL "20"
     * gives DISPLAY; if DISPLAY lacked "20", INCREMENTAL alone is returned.
     */
    public String  getInner_Ver(){
        String inner_Ver;
            if (Build.DISPLAY.contains(Build.VERSION.INCREMENTAL)) {
                inner_Ver = Build.DISPLAY;
            } else {
                inner_Ver = Build.VERSION.INCREMENTAL;
            }
        return inner_Ver;
    }
    /**
     * Only an IOException from reading the file is mapped to "Unavailable"; the formatter maps a
     * non-matching line to the same text.
     */
    public String getFormattedKernelVersion() {
        try {
            return formatKernelVersion(readLine(FILENAME_PROC_VERSION));
        } catch (IOException e) {
            return "Unavailable";
        }
    }
    /**
     * Returns just the first line, or null for an empty file; try-with-resources closes the reader
     * even when reading throws.
     */
    private String readLine(String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(filename), 256)){
            return reader.readLine();
        }
    }
    private static final String MSV_PROPERTY_FILE_PATH =
            "/sys/board_properties/soc/msv";

    private static final String FILENAME_PROC_VERSION = "/proc/version";
    /**
     * The file holds a hex number. A missing line makes parseLong(null, 16) throw
     * NumberFormatException, so that case and any non-hex text fall through to the empty suffix,
     * the same as a non-zero value.
     */
    public String getMsvSuffix() {
        try {
            // A zero MSV value marks an engineering device.
            if (Long.parseLong(readLine(MSV_PROPERTY_FILE_PATH), 16) == 0) {
                return " (ENGINEERING)";
            }
        } catch (IOException | NumberFormatException e) {
            // Do nothing.
        }
        return "";
    }
    private String formatKernelVersion(String rawKernelVersion) {
        final String PROC_VERSION_REGEX = "";

        Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(rawKernelVersion);
        // The whole line must match, and at least four capture groups are required, because groups
        // 1 to 4 are joined below as "g1\ng2 g3\ng4".
        if (!m.matches()) {

            return "Unavailable";
        } else if (m.groupCount() < 4) {

            return "Unavailable";
        }
        return (new StringBuilder(m.group(1)).append("\n").append(
                m.group(2)).append(" ").append(m.group(3)).append("\n")
                .append(m.group(4))).toString();
    }
    public String getCustomVersion() {
        // Passes null as the default, so whatever TerminalApi returns for an unset property is
        // handed back unchanged.
        return mTerminalApi.getProperties("ro.product.firmware", null);
    }


    /**
     * SystemProperties is not public API, so it is reached by reflection. get(key, default)
     * returns the default "unknow" when the property is unset, while any reflection failure
     * returns null.
     */
    public String getSelinux(){
        try {
            @SuppressWarnings("rawtypes")
            Class cl = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method m = cl.getMethod("get", String.class,String.class);
            Object result = m.invoke(null, "ro.build.selinux","unknow");
            System.out.println("selinux"+": " + (String)result);
            return (String)result;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Uses the same reflective SystemProperties.get pattern as getSelinux. A failure returns null,
     * not the default string.
     */
    public String getEquipmentId(){
        try {

            @SuppressWarnings("rawtypes")
            Class cl = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method m = cl.getMethod("get", String.class,String.class);
            Object result = m.invoke(null, "","unknow");
            System.out.println("equipment id"+": " + (String) result);
            return (String) result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the security patch property, or "unknown" when it is unset; reflection errors give
     * null.
     */
    public String getSecurityBatch() {
        try {

            @SuppressWarnings("rawtypes")
            Class cl = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method m = cl.getMethod("get", String.class, String.class);
            Object result = m.invoke(null, "ro.build.version.security_patch","unknown");
            System.out.println("" + (String) result);
            return (String) result;
        } catch (Exception e) {
            return null;
        }
    }
    public String getBaseBandVersion() {
        try {

            @SuppressWarnings("rawtypes")
            Class cl = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method m = cl.getMethod("get", String.class, String.class);
            Object result = m.invoke(null, "gsm.version.baseband","unknown");
            System.out.println("" + (String) result);
            return (String) result;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Reads all of /proc/version with the line breaks dropped and keeps the token between the
     * first "version " and the next space. For example, "Linux version 4.9.118 (build@host) ..."
     * gives "4.9.118". A missing file or empty content gives "".
     */
    public String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return kernelVersion;
        }
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                info += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both closes sit in one try, so an IOException from the first skips the second
                // and is only printed.
                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (!info.equals("")) {
                final String keyword = "version ";
                int index = info.indexOf(keyword);
                line = info.substring(index + keyword.length());
                index = line.indexOf(" ");
                kernelVersion = line.substring(0, index);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return kernelVersion;
    }
    public String getPosServiceVersion() {
        return mTerminalApi.getPosServiceVersion();
    }

    /**
     * A missing DeviceApi yields the text "null", a null reply yields "". A reply whose hex ends
     * in 9000 is decoded as text without its first two and last two bytes; for a 10-byte reply
     * that is bytes 2 to 7. Any other reply is returned as its hex string.
     */
    public String getSoftVersion() {
        String version = "";
        if (null == mDeviceApi) return "null";
        byte[] resp = mDeviceApi.transceive(new byte[]{});
        if (resp != null) {
            String respStr = GPMethods.bytesToHexString(resp);
            if (respStr.endsWith("9000")) {
                version = new String(resp, 2, resp.length - 4);
            } else {
                return respStr;
            }
        }
        return version;
    }

    /**
     * Same reply handling as getSoftVersion: strip two leading bytes and the two status bytes on
     * success, return the hex on any other status.
     */
    public String getSubVersion() {
        String version = "";
        if (null == mDeviceApi) return "null";
        byte[] resp = mDeviceApi.transceive(new byte[]{});
        if (resp != null) {
            String respStr = GPMethods.bytesToHexString(resp);
            if (respStr.endsWith("9000")) {
                version = new String(resp, 2, resp.length - 4);
            } else {
                return respStr;
            }
        }
        return version;
    }

    public String getBootVersion() {
        String version = "";
        if (null == mDeviceApi) return "null";
        byte[] resp = mDeviceApi.transceive(new byte[]{});
        if (resp != null) {
            String respStr = GPMethods.bytesToHexString(resp);
            if (respStr.endsWith("9000")) {
                version = new String(resp, 2, resp.length - 4);
            } else {
                return respStr;
            }
        }
        return version;
    }
    public String getFirmwareSN() {
        String sn = "";
        if (null == mDeviceApi) return "null";
        byte[] resp = mDeviceApi.transceive(new byte[]{});
        if (resp != null) {
            String respStr = GPMethods.bytesToHexString(resp);
            if (respStr.endsWith("9000")) {
                sn = new String(resp, 2, resp.length - 4);
            } else {
                return respStr;
            }
        }
        return sn;
    }

    /**
     * On a 9000 status the first four reply bytes are read as text, and the four hex characters
     * just before the trailing 9000 are appended after a space. For example, a hex reply ending
     * "...12349000" gives the text, a space, then "1234". Any exception while slicing resets the
     * result to "".
     */
    public String getParamsInfo() {
        String paramInfo = "";
        byte[] res;
        if (null == mDeviceApi) {
            return "null";
        }
        res = mDeviceApi.transceive(new byte[]{});
        if (res != null) {
            String respStr = GPMethods.bytesToHexString(res);
            if (respStr.endsWith("9000")) {
                try {
                    String info = new String(res, 0, 4);
                    String valiInfo = respStr.substring(respStr.length() - 8, respStr.length() - 4);
                    paramInfo = info + " " + valiInfo;
                } catch (Exception e) {
                    e.printStackTrace();
                    paramInfo = "";
                }
            } else {
                paramInfo = respStr;
            }
        }
        return paramInfo;
    }
}
