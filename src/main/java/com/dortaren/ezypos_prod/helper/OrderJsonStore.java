/*
 * Persists order JSON text per uid under the app's private storage and reads the newest copy back.
 * Reading tries filesDir/orders first and falls back to cacheDir/orders. It picks one matching
 * file, renames a .tmp or .part file to .json, then parses it with JSONTokener into whatever JSON
 * value the text holds. The object and array readers only narrow that value's type.
 * compileTableMenuCart is independent of the files: it maps an already parsed order object into a
 * MdlEmenuTableCart with its product lines.
 */
package com.dortaren.ezypos_prod.helper;

import android.content.Context;

import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility set untuk menyimpan & membaca Order JSON dari folder internal/cache.
 * Lokasi:
 *  - filesDir/orders/order_<uid>.json   (preferred)
 *  - cacheDir/orders/order_<uid>.json   (fallback)
 */
public final class OrderJsonStore {

    // ===== Simpan JSON langsung ke filesDir/orders lalu sync ke disk =====
    public static String saveOrderJson(Context ctx, String uid, String json) throws IOException {
        // The folder is created on first use; if it is still missing after mkdirs fails, the save
        // aborts with IOException before any file is opened.
        File dir = new File(ctx.getFilesDir(), "orders");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("mkdirs failed: " + dir);
        }
        // The final .json name is written directly, with no temporary file; FileOutputStream
        // truncates it, so an earlier order for the same uid is replaced.
        File tmp = new File(dir, "order_" + uid + ".json");


        try (
                FileOutputStream fos = new FileOutputStream(tmp);
                OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8)
        ) {
            w.write(json);
            w.flush();
            // flush must come first so the writer's buffered characters reach the stream; sync
            // then forces the bytes to storage before the method returns the path.
            fos.getFD().sync();
        }

        return tmp.getAbsolutePath();
    }


    /**
     * Returns null when no file is found, when the file is empty or unparsable, or when the root
     * value is an array or a primitive.
     */
    public static org.json.JSONObject readLatestObject(Context ctx, String uid) throws IOException {
        Object root = readLatest(ctx, uid);
        return (root instanceof org.json.JSONObject) ? (org.json.JSONObject) root : null;
    }

    public static org.json.JSONArray readLatestArray(Context ctx, String uid) throws IOException {
        Object root = readLatest(ctx, uid);
        return (root instanceof org.json.JSONArray) ? (org.json.JSONArray) root : null;
    }

    /** Tetap ada kalau perlu ambil raw-nya */
    public static Object readLatest(Context ctx, String uid) throws IOException {
        // coba filesDir dulu, fallback cacheDir
        File f = latest(ctx, uid, true);
        // cacheDir is searched only when filesDir yields no candidate at all, not when the
        // filesDir file later fails to parse.
        if (f == null) f = latest(ctx, uid, false);
        if (f == null) return null;

        // A null result here means either no usable text or corrupt JSON; callers cannot tell the
        // two apart.
        return parseJsonFile(f);
    }

    // Parser fleksibel: baca string -> trim -> JSONTokener → object/array/primitive
    public static Object parseJsonFile(File f) throws IOException {
        String s = readAllUtf8(f);
        if (s == null) return null;

        // buang spasi di awal/akhir
        s = s.trim();
        // A file holding only whitespace is treated as absent.
        if (s.isEmpty()) return null;

        try {
            // For example, text starting with { yields a JSONObject, and text starting with [
            // yields a JSONArray; a JSONException is swallowed and reported as null.
            return new JSONTokener(s).nextValue();
        } catch (JSONException e) {
            // kalau benar-benar korup, return null
            return null;
        }
    }

    // Baca UTF-8 stabil (nggak bergantung charset default)
    private static String readAllUtf8(File f) throws IOException {
        // Initial capacity is capped at 1 << 20 chars so a large file does not force a huge
        // upfront allocation; the builder still grows past that if needed.
        StringBuilder sb = new StringBuilder((int) Math.min(f.length(), 1 << 20));
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            int n;
            while ((n = br.read(buf)) != -1) sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    // ===== Cari file terbaru untuk uid (.json, .json.tmp, .json.part) =====
    private static File latest(Context ctx, String uid, boolean filesDir) {
        // The filesDir flag selects which base folder is scanned.
        File base = new File(filesDir ? ctx.getFilesDir() : ctx.getCacheDir(), "orders");
        // The name must match the uid exactly; the newest such file wins. The uid is sanitised
        // here but not in saveOrderJson, so a uid with other characters is written under one name
        // and searched under another.
        final String prefix = "order_" + safe(uid);
        // listFiles returns null when the folder is missing or cannot be read; that case is
        // handled below, the same as finding no files.
        File[] files = base.listFiles((d, name) ->
                name.equals(prefix + ".json") || name.equals(prefix + ".json.tmp") || name.equals(prefix + ".json.part")
        );
        if (files == null || files.length == 0) return null;

        // Newest first, so the loop below returns the most recently modified qualifying file.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        // A file is skipped if it was modified less than 50 ms ago or is empty. With files
        // modified 10 ms and 2 s ago, the older one is returned. If none qualify, the newest file
        // is used regardless.
        for (File f : files) {
            // A) beri grace period biar file yang baru ditulis nggak diambil dulu
            if (System.currentTimeMillis() - f.lastModified() < 50) continue; // ~50ms

            // B) buang file kosong juga
            if (f.length() > 0) {
                return normalizePartIfNeeded(f);
            }
        }

        // fallback terakhir: ambil yang paling baru
        return normalizePartIfNeeded(files[0]);
    }


    /**
     * Every ".part" and ".tmp" is removed from the name, so order_A.json.part becomes
     * order_A.json. The rename result is ignored: dst is returned whenever it exists afterwards,
     * otherwise the original file.
     */
    private static File normalizePartIfNeeded(File f) {
        String n = f.getName();
        if (!n.endsWith(".part") && !n.endsWith(".tmp")) return f;
        File dst = new File(f.getParentFile(), n.replace(".part", "").replace(".tmp", ""));
        //noinspection ResultOfMethodCallIgnored
        f.renameTo(dst);
        return dst.exists() ? dst : f;
    }


    /**
     * A null or empty uid maps to "x"; each character outside letters, digits, dot, underscore and
     * hyphen becomes "_", so "T1/2" gives "T1_2".
     */
    private static String safe(String s) {
        return (s == null || s.isEmpty()) ? "x" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The keys table_desc, orderid, date, total_charges, service_charges and products are
     * required, and a missing one throws JSONException. order_type, delivery_fee, remark and
     * count_guest fall back to "STANDARD", 0, "" and 1.
     */
    public static MdlEmenuTableCart compileTableMenuCart(org.json.JSONObject object) throws org.json.JSONException {
        MdlEmenuTableCart tableCart;

        tableCart = new MdlEmenuTableCart(object.getString("table_desc"), object.getString("orderid"));

        tableCart.setCreatedDT(object.getString("date"));
        // The double is narrowed to float, so values keep only float precision.
        tableCart.setTotalAmount((float) object.getDouble("total_charges"));
        tableCart.setServiceChargesPercent(object.getDouble("service_charges"));

        // baca ORDER TYPE & DELIVERY FEE (fallback aman)
        if (object.has("order_type")) tableCart.setOrderType(object.getString("order_type"));
        else tableCart.setOrderType("STANDARD");

        if (object.has("delivery_fee")) tableCart.setDeliveryFee(object.getDouble("delivery_fee"));
        else tableCart.setDeliveryFee(0d);

        if (object.has("remark")) tableCart.setRemark(object.getString("remark"));
        else tableCart.setRemark("");

        // Unlike the fields above, the customer name and contact get no default and stay untouched
        // when their keys are absent.
        if (object.has("customer_name")) tableCart.setCustomerName(object.getString("customer_name"));
        if (object.has("customer_contact")) tableCart.setCustomerContact(object.getString("customer_contact"));

        if(object.has("count_guest")) tableCart.setCountGuest(object.getInt("count_guest"));
        else tableCart.setCountGuest(1);

        List<MdlEmenuProductCart> listProductCart = new ArrayList<>();
        org.json.JSONArray productArr = object.getJSONArray("products");
        // With an empty products array, setProductCart is never called, so the cart's product list
        // is left as constructed.
        if (productArr.length() > 0){
            for (int i = 0; i < productArr.length(); i++) {
                org.json.JSONObject productObj = productArr.getJSONObject(i);

                // Per product, only group_id and remark are optional; every other key read below
                // is required, and one missing key aborts the whole order with JSONException.
                MdlEmenuProductCart productCart = new MdlEmenuProductCart(
                        productObj.getString("product_id"),
                        productObj.getString("product_barcode"),
                        productObj.getString("product_name"),
                        (float) productObj.getDouble("price"),
                        (float) productObj.getDouble("qty")
                );


                if (productObj.has("group_id"))
                    productCart.setGroup_id(productObj.getString("group_id"));

                productCart.setProductCurrencyDiscount((float) productObj.getDouble("currency_discount"));
                productCart.setProductPercentDiscount((float) productObj.getDouble("percent_discount"));
                productCart.setProductNameSpecialChar(productObj.getString("product_name_special_char"));
                productCart.setTotalProductPriceWithQty((float) productObj.getDouble("total"));
                productCart.setOptionName(productObj.getString("options_name"));
                productCart.setOptionNamePrice(productObj.getString("price_per_item"));
                productCart.setOptionPrice((float) productObj.getDouble("price_option"));
                productCart.setTotalOptionPrice((float) productObj.getDouble("total_option"));
                productCart.setTotalIncludeAll((float) productObj.getDouble("total_include_all"));
                if (productObj.has("remark"))
                    productCart.setRemark(productObj.getString("remark"));
                productCart.setIpWifiPrinter(productObj.getString("ip_printer_wifi"));

                listProductCart.add(productCart);

            }

            // The list is attached only after every product has parsed, so a failure part-way
            // leaves no partial list on the cart.
            tableCart.setProductCart(listProductCart);
        }

        return tableCart;
    }

}
