/*
 * Part of the stand-in for the app's backend (see BackendServer): its store and the answer to each call.
 * Seeded from stubs/backend/seed.json (merchant, outlet, terminals, cashiers and rights, products, prices,
 * promotion, modifiers, payment types, members, vouchers, printers, e-menu orders); it keeps what the app
 * posts (sales, refunds, close reports, float entries, logs, socket ids, push tokens, uploads) so that later
 * calls (restore, import, X report, close report by number, refund) are answered from it. Paths are matched
 * case-insensitively on the part after "/api/", so every base path the app uses reaches the same answers.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Store {
    static final String REFUSAL = "This terminal licence cannot be activated. Please contact your dealer.";

    private final File seedFile;
    private JsonObject seed;
    private JsonObject data;
    private final Map<String, Sale> sales = new LinkedHashMap<>();
    private final Map<String, JsonObject> floats = new LinkedHashMap<>();
    private final List<JsonObject> closeReports = new ArrayList<>();
    private final Map<String, List<JsonElement>> posts = new HashMap<>();
    private final Map<String, byte[]> backups = new HashMap<>();
    private final Map<String, Object> sockets = new LinkedHashMap<>();

    Store(File seedFile) throws IOException {
        this.seedFile = seedFile;
        try (Reader r = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        reset();
    }

    public synchronized void reset() {
        data = seed.deepCopy();
        sales.clear();
        floats.clear();
        closeReports.clear();
        posts.clear();
        backups.clear();
        sockets.clear();
    }

    /** The sales the app uploaded (each the app's sale object, as last received). */
    public synchronized List<JsonObject> sales() {
        List<JsonObject> out = new ArrayList<>();
        for (Sale s : sales.values()) {
            out.add(s.sale);
        }
        return out;
    }

    /**
     * Other things the app posted, by kind: bug_report, terminal_log, native_log, push_token, socket_id,
     * language, update_terminal, gkash_payment, smartkotak_payment, split_bill_removed, voucher_activation,
     * voucher_redeem, db_upload, db_backup, float.
     */
    public synchronized List<JsonElement> posted(String kind) {
        List<JsonElement> list = posts.get(kind);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The close reports made so far (outlet, terminal, closing_no, created_dt, report). */
    public synchronized List<JsonObject> closeReports() {
        return new ArrayList<>(closeReports);
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Reply answer(Call c) {
        String lower = c.path.toLowerCase(Locale.ROOT);
        if (lower.contains("/images/")) {
            return productImage(c);
        }
        int api = lower.indexOf("/api/");
        if (api < 0) {
            return Reply.json(404, message("no such path on the stand-in: " + c.path));
        }
        List<String> seg = new ArrayList<>();
        for (String s : c.path.substring(api + 5).split("/")) {
            if (!s.isEmpty()) {
                seg.add(decode(s));
            }
        }
        if (seg.isEmpty()) {
            return Reply.json(404, message("no such path on the stand-in: " + c.path));
        }
        String name = seg.get(0).toLowerCase(Locale.ROOT);
        String a1 = seg.size() > 1 ? seg.get(1) : "";
        switch (name) {
            case "activatelicenseterminal":
            case "activatelicenseterminalonetimepin":
                // the licence server always refuses; 504 + message is the refusal the app shows
                return Reply.json(504, message(REFUSAL));
            case "possyscashier":
                return "POST".equals(c.method) ? cashierCheck(c) : cashierList(a1);
            case "possyscashieraccesscontrol":
                return supervisor(c.jsonObject());
            case "terminalsetup":
                return terminalSetup(a1, c.param("outlet_code"), false);
            case "terminalsetupv2":
                return terminalSetup(a1, c.param("outlet_code"), true);
            case "accesscontrol":
                return accessControl(a1.isEmpty() ? str(c.jsonObject(), "branch") : a1,
                        "POST".equals(c.method) ? str(c.jsonObject(), "last_modified_dt") : "");
            case "possysterminal":
                return terminalList(a1);
            case "possysnewupdateterminal":
                keep("update_terminal", c.json());
                return Reply.json(202, message("terminal updated"));
            case "appversion":
                // a number, as the contract gives it: the major and minor parts ("7.8.4" -> 7.8)
                return Reply.json(200, obj("version", Double.parseDouble(appVersion().replaceAll("^(\\d+(\\.\\d+)?).*$", "$1"))));
            case "appupdate":
                return appUpdate(a1);
            case "possysnewproduct":
                return productPage(c, intOf(a1, 1));
            case "possysnewproductprice":
                return pricePage(c, intOf(a1, 1));
            case "possysnewproductpromo":
                return promoPage(c, intOf(a1, 1));
            case "productimagenew":
                return imagePage(c, intOf(a1, 1));
            case "productmodifier":
                return modifiers(a1);
            case "productgroupinfo":
                return groups();
            case "possyspaymenttype":
                return Reply.json(200, data.getAsJsonArray("payment_types"));
            case "possysproduct":
                return "POST".equals(c.method) ? productsAll(c) : productsOfBranch();
            case "productimage":
                return imageList(c);
            case "possysprice":
                return seg.size() > 2 ? pricesOfPage(intOf(seg.get(2), 1)) : priceInfo();
            case "restoresalev2":
                return "POST".equals(c.method) ? backupUpload(c, "db_backup") : restoreSale(a1, c.param("terminal"));
            case "restorelocalinfo":
                return restoreInfo(a1, c.param("terminal"));
            case "restorelocaldata":
                return seg.size() > 2 ? restorePage(a1, c.param("terminal"), intOf(seg.get(2), 0))
                        : closingList(a1, c.param("terminal"));
            case "importbackup":
                return importBackup(a1, c.param("terminal"));
            case "nativedatabase":
                return backupUpload(c, "db_upload");
            case "salesbundle":
                return salesBundle(c.json());
            case "saleonpayment":
            case "saleonpaymentv2":
                return saleOnPayment(c.jsonObject());
            case "refundsale":
                return refund(c.param("outlet"), c.param("terminal"), intOf(a1, -1));
            case "removeorderforsplitbill":
                keep("split_bill_removed", obj("orderNo", a1));
                return Reply.json(200, message("order " + a1 + " removed"));
            case "closereport":
                return "POST".equals(c.method) ? closeReport(c.jsonObject())
                        : closeReportOnNo(c.param("branch"), a1, intOf(c.param("no"), -1));
            case "posxreport":
                return xReport(c.param("branch"), a1);
            case "possysfloatmaintenance":
                return floatOne(c.jsonObject());
            case "possysbundlefloatmaintenance":
                return floatBundle(c.json());
            case "sponsorvoucher":
                return "PATCH".equals(c.method) ? voucherActivate(a1, c.jsonObject()) : vouchers(a1, c.jsonObject());
            case "posindependentvoucher":
                return voucherRedeem(c.jsonObject());
            case "possysmemberezyshare":
                return memberEzyShare(a1);
            case "possysmember":
            case "possysmembernsk":
                return memberCard(a1);
            case "emenuextractcart":
            case "emenuextractcartdevelop":
                return emenuOrder(a1, false);
            case "emenuextractorderslip":
                return emenuOrder(a1, true);
            case "emenuextractplaceorder":
                return "POST".equals(c.method) ? placeOrderGroup(c.jsonObject()) : placeOrderDone(a1, c.param("process_type"));
            case "ezyposqrcodetableqr":
                return tableQr(a1, "true".equalsIgnoreCase(c.param("resize")));
            case "bugreport":
                keep("bug_report", c.json());
                return Reply.json(200, message("bug report received"));
            case "possysuploadterminallog":
                keep("terminal_log", c.json());
                return Reply.json(201, message("terminal log stored"));
            case "emenulog":
                keep("native_log", c.json());
                return Reply.json(200, message("log stored"));
            case "ezyposupdatelanguage":
                return language(a1, c.jsonObject());
            case "devicepushnotify":
                return pushToken(c.jsonObject());
            case "managesocket":
                keep("socket_id", c.json());
                return Reply.json(200, obj("socket_id", str(c.jsonObject(), "socket_id")));
            case "gkashtransactionlogin":
                return gkashLogin(c.jsonObject());
            case "gkashreceiptpayment":
                return gkashPayment(c.jsonObject());
            case "smartkotaksmartcreditpayment":
                return smartKotak(c.jsonObject());
            default:
                return Reply.json(404, message("no such path on the stand-in: " + c.path));
        }
    }

    // ------------------------------------------------------------------ terminal, cashiers, access control

    private Reply cashierCheck(Call c) {
        JsonObject b = c.jsonObject();
        String branch = str(b, "branch");
        String terminal = str(b, "terminal");
        JsonObject t = terminal(branch, terminal);
        // 404 is the app's "configuration changed": unknown terminal, or one registered to another device
        if (t == null || !str(t, "DeviceID").equals(str(b, "device_id"))) {
            return Reply.json(404, message("terminal " + terminal + " of outlet " + branch + " is not registered to this device"));
        }
        JsonObject r = terminalInfo(outlet(branch), t);
        r.addProperty("app_version", str(data.getAsJsonObject("app"), "version"));
        r.addProperty("is_force_update", data.getAsJsonObject("app").get("is_force_update").getAsBoolean());
        r.addProperty("count_sale", salesOf(branch, terminal).size());
        return Reply.json(200, r);
    }

    private JsonObject terminalInfo(JsonObject o, JsonObject t) {
        JsonObject m = data.getAsJsonObject("merchant");
        JsonObject r = new JsonObject();
        r.addProperty("Terminal", str(t, "Terminal"));
        r.addProperty("MerchantID", str(m, "MerchantID"));
        r.addProperty("BussinessRegisterId", str(m, "BussinessRegisterId"));
        r.addProperty("MerchantName", str(m, "MerchantName"));
        for (String k : new String[]{"OutletId", "OutletName", "OutletAddress", "OutletTel", "OutletFax"}) {
            r.addProperty(k, str(o, k));
        }
        int runNo = t.get("Runno").getAsInt();
        for (Sale s : salesOf(str(o, "OutletId"), str(t, "Terminal"))) {
            runNo = Math.max(runNo, s.runNo);
        }
        r.addProperty("Runno", runNo);
        for (int i = 1; i <= 5; i++) {
            r.addProperty("HeaderReceipt" + i, str(o, "HeaderReceipt" + i));
            r.addProperty("FooterReceipt" + i, str(o, "FooterReceipt" + i));
        }
        r.addProperty("sst", o.get("sst").getAsDouble());
        r.addProperty("DeviceID", str(t, "DeviceID"));
        return r;
    }

    private Reply cashierList(String outlet) {
        JsonArray arr = new JsonArray();
        for (JsonObject ca : cashiersOf(outlet)) {
            JsonObject o = new JsonObject();
            o.addProperty("CashierCode", str(ca, "CashierCode"));
            o.addProperty("Username", str(ca, "Username"));
            o.addProperty("Password", str(ca, "Password"));
            arr.add(o);
        }
        return Reply.json(200, arr);
    }

    private Reply supervisor(JsonObject b) {
        String outlet = str(b, "branch");
        String action = str(b, "action");
        for (JsonObject ca : cashiersOf(outlet)) {
            if (str(ca, "Username").equals(str(b, "username")) && str(ca, "Password").equals(str(b, "password"))) {
                if (ca.has("supervisor") && ca.get("supervisor").getAsBoolean() && hasRight(ca, action)) {
                    return Reply.json(200, obj("supervisor_id", str(ca, "CashierCode")));
                }
                return Reply.json(405, message(str(ca, "Username") + " may not approve " + action));
            }
        }
        return Reply.json(404, message("wrong supervisor username or password"));
    }

    private Reply terminalSetup(String terminal, String outletCode, boolean v2) {
        JsonObject t = terminal(outletCode, terminal);
        if (t == null) {
            return Reply.json(404, message("terminal " + terminal + " not found in outlet " + outletCode));
        }
        JsonArray setups = t.has("setups") ? t.getAsJsonArray("setups") : data.getAsJsonArray("terminal_setup");
        if (!v2) {
            return Reply.json(200, setups);
        }
        JsonObject r = new JsonObject();
        r.addProperty("lingual", t.has("lingual") ? str(t, "lingual") : str(outlet(outletCode), "lingual"));
        r.add("setups", setups);
        return Reply.json(200, r);
    }

    private Reply accessControl(String outlet, String stamp) {
        JsonArray arr = new JsonArray();
        String modified = str(data, "access_modify_date");
        if (modified.compareTo(stamp) > 0) {
            for (JsonObject ca : cashiersOf(outlet)) {
                for (JsonElement action : data.getAsJsonArray("access_actions")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("cashier_id", str(ca, "CashierCode"));
                    o.addProperty("action_name", action.getAsString());
                    o.addProperty("is_allow", hasRight(ca, action.getAsString()) ? 1 : 0);
                    o.addProperty("modify_date", modified);
                    arr.add(o);
                }
            }
        }
        return Reply.json(200, arr);
    }

    private Reply terminalList(String outlet) {
        JsonArray arr = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("terminals")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "OutletId").equalsIgnoreCase(outlet)) {
                JsonObject o = new JsonObject();
                o.addProperty("Terminal", str(t, "Terminal"));
                o.addProperty("Status", str(t, "Status"));
                arr.add(o);
            }
        }
        return Reply.json(200, arr);
    }

    private Reply language(String lang, JsonObject b) {
        keep("language", b);
        JsonObject t = terminal(str(b, "branch"), str(b, "terminal"));
        if (t == null) {
            return Reply.json(404, message("terminal not found"));
        }
        t.addProperty("lingual", lang);
        return Reply.json(200, message("language set to " + lang));
    }

    private Reply pushToken(JsonObject b) {
        List<JsonElement> list = posts.computeIfAbsent("push_token", k -> new ArrayList<>());
        for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (str(o, "shop_id").equals(str(b, "shop_id")) && str(o, "terminal").equals(str(b, "terminal"))) {
                it.remove();
            }
        }
        list.add(b);
        return Reply.json(200, message("device registered"));
    }

    // ------------------------------------------------------------------ version

    private String appVersion() {
        return str(data.getAsJsonObject("app"), "version");
    }

    /** Below, equal to or above zero as dotted version a is below, equal to or above b ("7.8.4", "7_8_4"). */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("[._]"), y = b.split("[._]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Publishes version as the app's latest (until reset), as the seed's app.version does. */
    public synchronized void publishVersion(String version) {
        data.getAsJsonObject("app").addProperty("version", version);
    }

    private Reply appUpdate(String version) {
        if (compareVersions(appVersion(), version) > 0) {
            // the published package: a placeholder file, no real APK is built here
            try {
                byte[] apk = Files.readAllBytes(new File(seedFile.getParentFile(), "com.dortaren.ezypos.apk").toPath());
                return Reply.bytes(202, "application/vnd.android.package-archive", apk);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Reply.json(200, message("up to date"));
    }

    // ------------------------------------------------------------------ master data

    private int pageSize() {
        return data.getAsJsonObject("app").get("page_size").getAsInt();
    }

    private List<JsonObject> products(String stamp) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "modify_date").compareTo(stamp) > 0) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparing(p -> str(p, "modify_date")));
        return out;
    }

    private JsonObject productRow(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Item_Code", "Barcode", "LongDesc", "ShortDesc", "SpecialChar", "Category_Code",
                "Department_Code", "IsWeightItem", "WeightType", "modify_date"}) {
            o.addProperty(k, str(p, k));
        }
        return o;
    }

    private List<JsonObject> priceRows(String stamp, boolean priceAsText) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products(stamp)) {
            for (JsonElement e : p.getAsJsonArray("prices")) {
                JsonObject pr = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("Item_Code", str(p, "Item_Code"));
                o.addProperty("price_level", pr.get("price_level").getAsInt());
                if (priceAsText) {
                    o.addProperty("sell_price", String.valueOf(pr.get("sell_price").getAsDouble()));
                } else {
                    o.addProperty("sell_price", pr.get("sell_price").getAsDouble());
                }
                o.addProperty("modify_date", str(p, "modify_date"));
                out.add(o);
            }
        }
        return out;
    }

    private List<JsonObject> promoRows(String stamp) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("promotions")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "modify_dt").compareTo(stamp) > 0) {
                out.add(p.deepCopy());
            }
        }
        out.sort(Comparator.comparing(p -> str(p, "modify_dt")));
        return out;
    }

    /** Old-style promotion row (level, texts, PromoFromDT/PromoToDT) of the dormant download classes. */
    private static JsonObject promoRowOld(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("Item_Code", str(p, "Item_Code"));
        o.addProperty("level", p.get("promo_level").getAsInt());
        o.addProperty("CurrencyDis", String.valueOf(p.get("CurrencyDis").getAsDouble()));
        o.addProperty("PercentDis", String.valueOf(p.get("PercentDis").getAsDouble()));
        o.addProperty("PromoFromDT", str(p, "start_date"));
        o.addProperty("PromoToDT", str(p, "end_date"));
        o.addProperty("modify_date", str(p, "modify_dt"));
        return o;
    }

    private static Reply page(List<JsonObject> rows, int page, int size) {
        JsonObject r = new JsonObject();
        r.addProperty("count_page", (rows.size() + size - 1) / size);
        r.addProperty("count_row", rows.size());
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < rows.size() && i < page * size; i++) {
            arr.add(rows.get(i));
        }
        r.add("data", arr);
        return Reply.json(200, r);
    }

    private Reply productPage(Call c, int page) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : products(str(c.jsonObject(), "last_modified_dt"))) {
            rows.add(productRow(p));
        }
        return page(rows, page, pageSize());
    }

    private Reply pricePage(Call c, int page) {
        JsonObject b = c.jsonObject();
        int size = b.has("limit_row") ? b.get("limit_row").getAsInt() : pageSize();
        return page(priceRows(str(b, "last_modified_dt"), false), page, Math.max(1, size));
    }

    private Reply promoPage(Call c, int page) {
        return page(promoRows(str(c.jsonObject(), "last_modified_dt")), page, pageSize());
    }

    private Reply imagePage(Call c, int page) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : products(str(c.jsonObject(), "last_modified_dt"))) {
            JsonObject o = new JsonObject();
            o.addProperty("Item_Code", str(p, "Item_Code"));
            o.addProperty("Thumbnail", imageUrl(c, str(p, "Item_Code")));
            o.addProperty("modify_dt", str(p, "modify_date"));
            rows.add(o);
        }
        return page(rows, page, pageSize());
    }

    private static String imageUrl(Call c, String itemCode) {
        int api = c.path.toLowerCase(Locale.ROOT).indexOf("/api/");
        String base = api < 0 ? "" : c.path.substring(0, api);
        return (c.secure ? "https://" : "http://") + c.host + base + "/images/" + itemCode + ".png";
    }

    private Reply modifiers(String merchant) {
        JsonArray groups = new JsonArray();
        JsonArray subs = new JsonArray();
        JsonArray items = new JsonArray();
        if (str(data.getAsJsonObject("merchant"), "MerchantID").equalsIgnoreCase(merchant)) {
            for (JsonElement e : data.getAsJsonArray("modifier_groups")) {
                JsonObject g = e.getAsJsonObject();
                JsonObject go = new JsonObject();
                go.addProperty("id", str(g, "id"));
                go.addProperty("name", str(g, "name"));
                go.addProperty("Min_Select", g.get("Min_Select").getAsInt());
                go.addProperty("Max_Select", g.get("Max_Select").getAsInt());
                go.addProperty("Remarks", str(g, "Remarks"));
                groups.add(go);
                for (JsonElement s : g.getAsJsonArray("sub")) {
                    JsonObject so = s.getAsJsonObject().deepCopy();
                    so.addProperty("group_id", str(g, "id"));
                    subs.add(so);
                }
                for (JsonElement i : g.getAsJsonArray("items")) {
                    JsonObject io = new JsonObject();
                    io.addProperty("group_id", str(g, "id"));
                    io.addProperty("Item_code", i.getAsString());
                    items.add(io);
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("group", groups);
        r.add("sub", subs);
        r.add("item", items);
        return Reply.json(200, r);
    }

    private Reply groups() {
        JsonObject r = new JsonObject();
        r.add("category", data.getAsJsonArray("categories"));
        r.add("department", data.getAsJsonArray("departments"));
        return Reply.json(200, r);
    }

    private Reply productsOfBranch() {
        JsonArray arr = new JsonArray();
        for (JsonObject p : products("")) {
            arr.add(productRow(p));
        }
        JsonObject r = new JsonObject();
        r.addProperty("c", arr.size());
        r.add("dt", arr);
        return Reply.json(200, r);
    }

    private Reply productsAll(Call c) {
        String stamp = str(c.jsonObject(), "last_modified_dt");
        JsonArray product = new JsonArray();
        JsonArray images = new JsonArray();
        for (JsonObject p : products(stamp)) {
            product.add(productRow(p));
            JsonObject i = new JsonObject();
            i.addProperty("item_code", str(p, "Item_Code"));
            i.addProperty("image_path", imageUrl(c, str(p, "Item_Code")));
            images.add(i);
        }
        JsonArray price = new JsonArray();
        priceRows(stamp, true).forEach(price::add);
        JsonArray promo = new JsonArray();
        for (JsonObject p : promoRows(stamp)) {
            promo.add(promoRowOld(p));
        }
        JsonObject r = new JsonObject();
        r.addProperty("c", product.size());
        r.add("product", product);
        r.add("product_images", images);
        r.add("price", price);
        r.add("promotion", promo);
        return Reply.json(200, r);
    }

    private Reply imageList(Call c) {
        JsonArray arr = new JsonArray();
        for (JsonObject p : products("")) {
            JsonObject o = new JsonObject();
            o.addProperty("Item_Code", str(p, "Item_Code"));
            o.addProperty("Thumbnail", imageUrl(c, str(p, "Item_Code")));
            arr.add(o);
        }
        return Reply.json(200, arr);
    }

    private Reply priceInfo() {
        int prices = priceRows("", true).size();
        int promos = promoRows("").size();
        int size = pageSize();
        JsonObject r = new JsonObject();
        r.addProperty("total_page", Math.max((prices + size - 1) / size, (promos + size - 1) / size));
        r.addProperty("total_price", prices);
        r.addProperty("total_promotion", promos);
        return Reply.json(200, r);
    }

    private Reply pricesOfPage(int page) {
        int size = pageSize();
        JsonArray product = new JsonArray();
        List<JsonObject> prices = priceRows("", true);
        for (int i = (page - 1) * size; i >= 0 && i < prices.size() && i < page * size; i++) {
            product.add(prices.get(i));
        }
        JsonArray promotion = new JsonArray();
        List<JsonObject> promos = promoRows("");
        for (int i = (page - 1) * size; i >= 0 && i < promos.size() && i < page * size; i++) {
            promotion.add(promoRowOld(promos.get(i)));
        }
        JsonObject dt = new JsonObject();
        dt.add("product", product);
        dt.add("promotion", promotion);
        return Reply.json(200, obj("dt", dt));
    }

    private Reply productImage(Call c) {
        String last = c.path.substring(c.path.lastIndexOf('/') + 1);
        String code = last.replaceFirst("\\.[A-Za-z]+$", "");
        if (findProduct(code) == null) {
            return Reply.json(404, message("no image for " + code));
        }
        // a plain square whose colour comes from the item code
        int rgb = code.hashCode() & 0xFFFFFF;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return Reply.bytes(200, "image/png", png(img));
    }

    private Reply tableQr(String tableCode, boolean resize) {
        int size = resize ? 160 : 320;
        JsonObject o = data.getAsJsonArray("outlets").get(0).getAsJsonObject();
        String text = "https://pos-portal.example/waiterorder/v2/main_mobile.aspx?OutletCode=" + str(o, "OutletId")
                + "&table=" + tableCode;
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return Reply.bytes(200, "image/png", png(img));
        } catch (Exception e) {
            return Reply.json(500, message("QR failed: " + e));
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ sales

    private static final class Sale {
        JsonObject sale;
        String outlet;
        String terminal;
        String receiptId;
        int runNo;
        int closingNo;
        boolean refunded;

        JsonObject receipt() {
            return sale.getAsJsonObject("cart").getAsJsonObject("receiptOut");
        }

        double net() {
            return num(sale.getAsJsonObject("cart"), "totalNetCharges");
        }

        String paymentType() {
            String t = str(sale.getAsJsonObject("cart"), "typePayment");
            return t.isEmpty() ? str(receipt(), "paymentType") : t;
        }

        String date() {
            String d = str(receipt(), "createdDate");
            return d.length() >= 10 ? d.substring(0, 10) : d;
        }
    }

    private Sale keepSale(JsonObject s) {
        JsonObject ci = s.getAsJsonObject("cashierInfo");
        JsonObject r = s.getAsJsonObject("cart").getAsJsonObject("receiptOut");
        String key = (str(ci, "outletId") + "|" + str(ci, "terminal") + "|" + str(r, "receiptID")).toUpperCase(Locale.ROOT);
        Sale sale = sales.get(key);
        if (sale == null) {
            sale = new Sale();
            sales.put(key, sale);
        }
        sale.sale = s;
        sale.outlet = str(ci, "outletId");
        sale.terminal = str(ci, "terminal");
        sale.receiptId = str(r, "receiptID");
        sale.runNo = (int) num(r, "run_no");
        sale.refunded = sale.refunded || str(r, "status").startsWith("REFUNDED");
        return sale;
    }

    private List<Sale> salesOf(String outlet, String terminal) {
        List<Sale> out = new ArrayList<>();
        for (Sale s : sales.values()) {
            if (s.outlet.equalsIgnoreCase(outlet) && s.terminal.equalsIgnoreCase(terminal)) {
                out.add(s);
            }
        }
        out.sort(Comparator.comparingInt(s -> s.runNo));
        return out;
    }

    private Reply salesBundle(JsonElement body) {
        if (body == null || !body.isJsonArray()) {
            return Reply.json(400, message("a list of sales is expected"));
        }
        for (JsonElement e : body.getAsJsonArray()) {
            keepSale(e.getAsJsonObject());
        }
        return Reply.json(202, obj("count", body.getAsJsonArray().size()));
    }

    private Reply saleOnPayment(JsonObject body) {
        if (!body.has("cart")) {
            return Reply.json(400, message("a sale is expected"));
        }
        Sale s = keepSale(body);
        return Reply.json(202, obj("receipt_id", s.receiptId));
    }

    private Reply refund(String outlet, String terminal, int runNo) {
        for (Sale s : salesOf(outlet, terminal)) {
            if (s.runNo == runNo) {
                if (s.refunded) {
                    return Reply.json(400, message("receipt " + runNo + " was already refunded"));
                }
                s.refunded = true;
                return Reply.json(202, message("receipt " + runNo + " refunded"));
            }
        }
        return Reply.json(400, message("receipt " + runNo + " not found"));
    }

    private void keepFloat(JsonObject f) {
        String id = f.has("floatID") ? str(f, "floatID") : str(f, "id");
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("cashierID", str(f, "cashierID"));
        row.addProperty("terminal", str(f, "terminal"));
        row.addProperty("shopID", str(f, "shopID"));
        row.addProperty("floatAction", str(f, "floatAction"));
        row.addProperty("amount", f.has("floatVal") ? num(f, "floatVal") : num(f, "floatAmount"));
        row.addProperty("remark", str(f, "remark"));
        row.addProperty("createdDT", str(f, "createdDT"));
        JsonObject old = floats.get(id);
        row.addProperty("closingNo", old != null ? old.get("closingNo").getAsInt() : 0);
        floats.put(id, row);
        keep("float", row);
    }

    private Reply floatOne(JsonObject f) {
        if (str(f, "id").isEmpty()) {
            return Reply.json(400, message("float id missing"));
        }
        keepFloat(f);
        return Reply.json(201, obj("id", str(f, "id")));
    }

    private Reply floatBundle(JsonElement body) {
        if (body == null || !body.isJsonArray()) {
            return Reply.json(400, message("a list of float entries is expected"));
        }
        JsonArray ids = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            keepFloat(e.getAsJsonObject());
            ids.add(str(e.getAsJsonObject(), "id"));
        }
        return Reply.json(201, ids);
    }

    /** Summary of the given sales and float entries, in the keys the app reads (close report / X report). */
    private JsonObject summary(List<Sale> list, List<JsonObject> floatList) {
        double total = 0;
        double cash = 0;
        Map<String, Map<String, double[]>> byType = new TreeMap<>();
        Map<String, double[]> refunds = new TreeMap<>();
        for (Sale s : list) {
            if (s.refunded) {
                double[] r = refunds.computeIfAbsent(s.date(), k -> new double[2]);
                r[0]++;
                r[1] += s.net();
                continue;
            }
            total += s.net();
            if ("CASH".equals(s.paymentType())) {
                cash += s.net();
            }
            double[] d = byType.computeIfAbsent(s.paymentType(), k -> new TreeMap<>()).computeIfAbsent(s.date(), k -> new double[2]);
            d[0]++;
            d[1] += s.net();
        }
        double in = 0;
        double out = 0;
        for (JsonObject f : floatList) {
            if ("IN".equalsIgnoreCase(str(f, "floatAction"))) {
                in += num(f, "amount");
            } else {
                out += num(f, "amount");
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("report_dt", now());
        r.addProperty("total_sale", round(total));
        r.addProperty("cash_sales", round(cash));
        // a refunded cash sale's takings came into the drawer and its refund went out again
        r.addProperty("cash_in_drawer", round(cash + in - out));
        r.addProperty("float_in", round(in));
        r.addProperty("float_out", round(out));
        JsonArray types = new JsonArray();
        for (Map.Entry<String, Map<String, double[]>> t : byType.entrySet()) {
            JsonArray days = new JsonArray();
            for (Map.Entry<String, double[]> d : t.getValue().entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("group_date", d.getKey());
                o.addProperty("total_trans", (int) d.getValue()[0]);
                o.addProperty("total", round(d.getValue()[1]));
                o.addProperty("avg_sales", round(d.getValue()[1] / d.getValue()[0]));
                days.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("payment_type", t.getKey());
            o.add("list_pay_sale", days);
            types.add(o);
        }
        r.add("order_payment_type", types);
        JsonArray ref = new JsonArray();
        for (Map.Entry<String, double[]> d : refunds.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("group_date", d.getKey());
            o.addProperty("total_trans", (int) d.getValue()[0]);
            o.addProperty("total_amt", round(d.getValue()[1]));
            ref.add(o);
        }
        r.add("refund_summary", ref);
        return r;
    }

    private List<JsonObject> openFloats(String outlet, String terminal) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : floats.values()) {
            if (str(f, "shopID").equalsIgnoreCase(outlet) && str(f, "terminal").equalsIgnoreCase(terminal)
                    && f.get("closingNo").getAsInt() == 0) {
                out.add(f);
            }
        }
        return out;
    }

    private List<Sale> openSales(String outlet, String terminal) {
        List<Sale> out = new ArrayList<>();
        for (Sale s : salesOf(outlet, terminal)) {
            if (s.closingNo == 0) {
                out.add(s);
            }
        }
        return out;
    }

    private Reply xReport(String outlet, String terminal) {
        if (terminal(outlet, terminal) == null) {
            return Reply.json(404, message("terminal " + terminal + " not found in outlet " + outlet));
        }
        return Reply.json(200, summary(openSales(outlet, terminal), openFloats(outlet, terminal)));
    }

    private Reply closeReport(JsonObject b) {
        JsonArray sent = b.has("sales") ? b.getAsJsonArray("sales") : new JsonArray();
        String outlet = "";
        String terminal = "";
        List<Sale> sentSales = new ArrayList<>();
        for (JsonElement e : sent) {
            Sale s = keepSale(e.getAsJsonObject());
            sentSales.add(s);
            outlet = s.outlet;
            terminal = s.terminal;
        }
        for (String k : new String[]{"floatMaintenance_in", "floatMaintenance_out"}) {
            if (b.has(k)) {
                for (JsonElement e : b.getAsJsonArray(k)) {
                    keepFloat(e.getAsJsonObject());
                    if (outlet.isEmpty()) {
                        outlet = str(e.getAsJsonObject(), "shopID");
                        terminal = str(e.getAsJsonObject(), "terminal");
                    }
                }
            }
        }
        if (terminal(outlet, terminal) == null) {
            return Reply.json(400, message("nothing to close for this terminal"));
        }
        int closingNo = 1;
        JsonArray previous = new JsonArray();
        for (JsonObject cr : closeReports) {
            if (str(cr, "outlet").equalsIgnoreCase(outlet) && str(cr, "terminal").equalsIgnoreCase(terminal)) {
                closingNo = Math.max(closingNo, cr.get("closing_no").getAsInt() + 1);
                JsonObject o = new JsonObject();
                o.addProperty("ClosingNo", String.valueOf(cr.get("closing_no").getAsInt()));
                o.addProperty("created_dt", str(cr, "created_dt"));
                previous.add(o);
            }
        }
        JsonArray differ = new JsonArray();
        for (Sale s : sentSales) {
            if (s.closingNo != 0) {
                JsonObject o = new JsonObject();
                o.addProperty("Status", s.refunded ? "REFUNDED" : "CLOSED");
                o.addProperty("ReceiptNo", String.valueOf(s.runNo));
                o.addProperty("ClosingNo", String.valueOf(s.closingNo));
                differ.add(o);
            }
        }
        List<Sale> open = openSales(outlet, terminal);
        List<JsonObject> openFloats = openFloats(outlet, terminal);
        JsonObject report = summary(open, openFloats);
        report.addProperty("closing_no", closingNo);
        JsonArray closed = new JsonArray();
        for (Sale s : open) {
            s.closingNo = closingNo;
            JsonObject o = new JsonObject();
            o.addProperty("status", s.refunded ? "REFUNDED" : "POSTED");
            o.addProperty("runNo", String.valueOf(s.runNo));
            closed.add(o);
        }
        for (JsonObject f : openFloats) {
            f.addProperty("closingNo", closingNo);
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("outlet", outlet);
        stored.addProperty("terminal", terminal);
        stored.addProperty("closing_no", closingNo);
        stored.addProperty("created_dt", str(report, "report_dt"));
        stored.add("report", report);
        closeReports.add(stored);

        JsonObject r = new JsonObject();
        r.add("new_close_report", report);
        r.add("list_closing_receipt", closed);
        r.add("receipt_differ_close_no", differ);
        r.add("report_differ_close_no", previous);
        return Reply.json(202, r);
    }

    private Reply closeReportOnNo(String outlet, String terminal, int no) {
        for (JsonObject cr : closeReports) {
            if (str(cr, "outlet").equalsIgnoreCase(outlet) && str(cr, "terminal").equalsIgnoreCase(terminal)
                    && cr.get("closing_no").getAsInt() == no) {
                return Reply.json(200, obj("new_close_report", cr.getAsJsonObject("report")));
            }
        }
        return Reply.json(404, message("close report " + no + " not found"));
    }

    // ------------------------------------------------------------------ restore and backups

    private Reply backupUpload(Call c, String kind) {
        Map<String, byte[]> parts = c.multipart();
        byte[] db = parts.get("local_db");
        if (db == null) {
            return Reply.json(400, message("local_db missing"));
        }
        String outlet = new String(parts.getOrDefault("outlet_id", new byte[0]), StandardCharsets.UTF_8);
        String terminal = new String(parts.getOrDefault("terminal", new byte[0]), StandardCharsets.UTF_8);
        JsonObject o = new JsonObject();
        o.addProperty("outlet_id", outlet);
        o.addProperty("terminal", terminal);
        o.addProperty("database_version", new String(parts.getOrDefault("database_version", new byte[0]), StandardCharsets.UTF_8));
        o.addProperty("size", db.length);
        keep(kind, o);
        if ("db_backup".equals(kind)) {
            backups.put((outlet + "|" + terminal).toUpperCase(Locale.ROOT), db);
            return Reply.json(200, message("backup of " + db.length + " bytes stored"));
        }
        return Reply.json(202, message("database of " + db.length + " bytes received"));
    }

    private Reply restoreSale(String outlet, String terminal) {
        // the database the app last backed up (RestoreSaleV2 POST) for this terminal, as it sent it
        byte[] db = backups.get((outlet + "|" + terminal).toUpperCase(Locale.ROOT));
        if (db == null) {
            return Reply.json(404, message("no backup for " + outlet + " " + terminal));
        }
        return Reply.bytes(200, "application/octet-stream", db);
    }

    private int restorePageSize() {
        return data.getAsJsonObject("app").get("restore_page_size").getAsInt();
    }

    private Reply restoreInfo(String outlet, String terminal) {
        int products = 0;
        List<Sale> list = salesOf(outlet, terminal);
        for (Sale s : list) {
            products += s.receipt().has("listProduct") ? s.receipt().getAsJsonArray("listProduct").size() : 0;
        }
        JsonArray arr = new JsonArray();
        JsonObject r = new JsonObject();
        r.addProperty("name", "receipts");
        r.addProperty("count_data", list.size());
        arr.add(r);
        JsonObject p = new JsonObject();
        p.addProperty("name", "products");
        p.addProperty("count_data", products);
        arr.add(p);
        return Reply.json(200, obj("sales", arr));
    }

    private Reply restorePage(String outlet, String terminal, int page) {
        List<Sale> list = salesOf(outlet, terminal);
        int size = restorePageSize();
        if (page < 0 || page * size >= list.size()) {
            return Reply.json(417, message("no more data"));   // the app's end of the paging loop
        }
        return Reply.json(200, restoreRows(list.subList(page * size, Math.min(list.size(), (page + 1) * size))));
    }

    /** The receipts and products of the given sales, in the keys GETRestoreLocalData reads. */
    private static JsonObject restoreRows(List<Sale> list) {
        JsonArray receipts = new JsonArray();
        JsonArray products = new JsonArray();
        for (Sale s : list) {
            JsonObject r = s.receipt();
            JsonObject cust = r.has("customerInfo") ? r.getAsJsonObject("customerInfo") : new JsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ReceiptNo", String.valueOf(s.runNo));
            o.addProperty("ClosingNo", s.closingNo == 0 ? "" : String.valueOf(s.closingNo));
            o.addProperty("Status", s.refunded ? "REFUNDED" : "POSTED");
            o.addProperty("PaymentType", s.paymentType());
            o.addProperty("CashPayTotal", String.valueOf(num(r, "payment_cash_total")));
            o.addProperty("ReceiptReferenceNo", str(r, "inputNonCashTransaction"));
            o.addProperty("GkashReferenceNo", str(r, "gkashReceiptReferenceNo"));
            o.addProperty("dt", str(r, "createdDate"));
            o.addProperty("OrderCode", str(r, "orderNo"));
            o.addProperty("TableOrder", str(r, "orderType"));
            o.addProperty("voucher_serial_no", str(r, "cashVoucherSerialNo"));
            o.addProperty("VoucherAmount", num(r, "cashVoucherAmount"));
            o.addProperty("PercentSst", num(r, "sstPercent"));
            o.addProperty("PercentServiceCharges", num(r, "serviceChargesPercent"));
            o.addProperty("CustomerCode", str(cust, "cardNo"));
            o.addProperty("CustomerName", str(cust, "name"));
            receipts.add(o);
            if (r.has("listProduct")) {
                for (JsonElement e : r.getAsJsonArray("listProduct")) {
                    JsonObject p = e.getAsJsonObject();
                    JsonObject q = new JsonObject();
                    q.addProperty("ReceiptNo", String.valueOf(s.runNo));
                    q.addProperty("ItemCode", str(p, "itemCode"));
                    q.addProperty("Barcode", str(p, "barcode"));
                    q.addProperty("ItemDesc", str(p, "desc"));
                    q.addProperty("Price", num(p, "price"));
                    q.addProperty("PriceChangeTotal", num(p, "priceChange"));
                    q.addProperty("Quantity", num(p, "quantity"));
                    q.addProperty("CurrencyDiscount", num(p, "amountCurrencyDiscount"));
                    q.addProperty("PercentDiscount", num(p, "amountPercentDiscount"));
                    q.addProperty("CurrencyPromo", num(p, "amountCurrencyPromotion"));
                    q.addProperty("PercentPromo", num(p, "amountPercentPromotion"));
                    q.addProperty("CreatedDT", str(p, "createdDt"));
                    q.addProperty("OrderListItemNum", (int) num(p, "orderListNum"));
                    q.addProperty("NormalPrice", num(p, "originalPricePerUnit"));
                    q.addProperty("Weight_Item", p.has("isWeightItem") && p.get("isWeightItem").getAsBoolean() ? "YES" : "NO");
                    q.addProperty("Weight_Type", str(p, "weightType"));
                    q.addProperty("OptionNames", str(p, "optionName"));
                    q.addProperty("TotalOptionPrice", num(p, "optionPrice"));
                    q.addProperty("other_desc", str(p, "remark"));
                    q.addProperty("OptionNamesPrice", String.valueOf(num(p, "optionPrice")));
                    products.add(q);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("receipts", receipts);
        out.add("products", products);
        return out;
    }

    /**
     * The terminal's backup as GETDownloadLocalDb imports it: the receipt ids and closing numbers it replaces and
     * one INSERT per table with the columns and values GETRestoreLocalData writes; 204 when nothing is kept.
     */
    private Reply importBackup(String outlet, String terminal) {
        List<Sale> list = salesOf(outlet, terminal);
        JsonArray closings = closings(outlet, terminal);
        if (list.isEmpty() && closings.size() == 0) {
            return Reply.empty(204);   // the app's "there is no backup sales"
        }
        JsonArray receiptIds = new JsonArray();
        List<String> receipts = new ArrayList<>();
        List<String> customers = new ArrayList<>();
        List<String> products = new ArrayList<>();
        for (Sale s : list) {
            JsonObject rows = restoreRows(Collections.singletonList(s));
            JsonObject o = rows.getAsJsonArray("receipts").get(0).getAsJsonObject();
            String id = sql(s.receiptId);
            String status = s.refunded ? (s.closingNo != 0 ? "REFUNDED_" : "REFUNDED") : (s.closingNo != 0 ? "CLOSED" : "POSTED");
            receiptIds.add(s.receiptId);
            receipts.add("(" + String.join(", ", id, sql(str(o, "PaymentType")), sql(str(o, "CashPayTotal")), "''",
                    sql(str(o, "ReceiptReferenceNo")), sql(str(o, "GkashReferenceNo")), sql(status), str(o, "ReceiptNo"), "0",
                    "'0.0'", "'0.0'", String.valueOf(s.closingNo), sql(str(o, "dt")), sql(str(o, "OrderCode")),
                    sql(str(o, "TableOrder")), "0", sql(str(o, "voucher_serial_no")), sql(str(o, "VoucherAmount")),
                    sql(str(o, "PercentSst")), sql(str(o, "PercentServiceCharges"))) + ")");
            customers.add("(" + String.join(", ", id, sql(str(o, "CustomerCode")), sql(str(o, "CustomerName")),
                    "''", "''", "''", "2", "''", "1") + ")");
            for (JsonElement e : rows.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                products.add("(" + String.join(", ", id, sql(str(p, "ItemCode")), sql(str(p, "Barcode")),
                        sql(str(p, "ItemDesc")), sql(str(p, "Price")), sql(str(p, "PriceChangeTotal")), sql(str(p, "Quantity")), "1",
                        sql(str(p, "CurrencyDiscount")), sql(str(p, "PercentDiscount")), sql(str(p, "CurrencyPromo")),
                        sql(str(p, "PercentPromo")), sql(str(p, "CreatedDT")), sql(str(p, "CreatedDT")), str(p, "OrderListItemNum"),
                        sql(str(p, "NormalPrice")), "YES".equals(str(p, "Weight_Item")) ? "1" : "0", sql(str(p, "Weight_Type")),
                        sql(str(p, "OptionNames")), sql(str(p, "TotalOptionPrice")), sql(str(p, "other_desc")), "0",
                        sql(str(p, "OptionNamesPrice"))) + ")");
            }
        }
        JsonArray closingNos = new JsonArray();
        List<String> closeRows = new ArrayList<>();
        for (JsonElement e : closings) {
            closingNos.add(Integer.parseInt(str(e.getAsJsonObject(), "ClosingNo")));
            closeRows.add("(" + str(e.getAsJsonObject(), "ClosingNo") + ", " + sql(str(e.getAsJsonObject(), "CreatedDT")) + ")");
        }
        JsonObject out = new JsonObject();
        out.add("list_receipt", receiptIds);
        out.add("list_closing_no", closingNos);
        out.addProperty("receipt_query", insert("cart_receipt_super_seven", "receipt_id, payment_type, payment_cash_total, "
                + "input_non_cash_transaction, gkash_receipt_reference, gkash_trxn_no__, status, run_no, is_discount_, promotion_, "
                + "discount_, closing_no_, created_dt, order_no__, table_no__, exchange_item, cash__voucher__serial_no_, "
                + "cash_voucher_amt__, receipt_sst_, receipt_service_charge_tax_", receipts));
        out.addProperty("customer_query", insert("cart_customer_super_seven", "receipt_id, card_no, name_cus, phone_, email_, "
                + "dob_, member_level_, member_level_name_, is_walk_in_customer", customers));
        out.addProperty("product_query", insert("cart_product_super_seven", "receipt_id, item_code, barcode, description, price, "
                + "price_change__, quantity, status, discount_currency, discount_percent, promotion_currency, promotion_percent, "
                + "created_dt_, modify_dt_, order_lst_item_num__, original_price_per_unit__, is_weight__, is_weight_type__, "
                + "add_on_name__, add_on_price__, special_char_description, exchange_item_, add_on_name_price__", products));
        out.addProperty("closing_query", closeRows.isEmpty() ? "" : insert("close_report_super_seven", "closing_no, created_dt_", closeRows));
        return Reply.json(200, out);
    }

    /** One INSERT of the rows; with none, an INSERT that adds no row (the app runs each query it is sent). */
    private static String insert(String table, String columns, List<String> rows) {
        return "INSERT INTO " + table + " (" + columns + ") "
                + (rows.isEmpty() ? "SELECT " + columns + " FROM " + table + " WHERE 0;" : "VALUES " + String.join(", ", rows) + ";");
    }

    /** A quoted SQL text literal. */
    private static String sql(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    private Reply closingList(String outlet, String terminal) {
        return Reply.json(200, closings(outlet, terminal));
    }

    private JsonArray closings(String outlet, String terminal) {
        JsonArray arr = new JsonArray();
        for (JsonObject cr : closeReports) {
            if (str(cr, "outlet").equalsIgnoreCase(outlet) && str(cr, "terminal").equalsIgnoreCase(terminal)) {
                JsonObject o = new JsonObject();
                o.addProperty("ClosingNo", String.valueOf(cr.get("closing_no").getAsInt()));
                o.addProperty("CreatedDT", str(cr, "created_dt"));
                arr.add(o);
            }
        }
        return arr;
    }

    // ------------------------------------------------------------------ vouchers, members

    private Reply vouchers(String merchant, JsonObject b) {
        if (!str(data.getAsJsonObject("merchant"), "MerchantID").equalsIgnoreCase(merchant)) {
            return Reply.json(200, new JsonArray());   // no sponsor vouchers for another merchant
        }
        String phone = str(b, "phone_no");
        double amount = num(b, "receipt_amount");
        JsonArray arr = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("sponsor_vouchers")) {
            JsonObject v = e.getAsJsonObject();
            int valid;
            if (!phone.isEmpty() && str(v, "phone_no").equals(phone) && "ACTIVE".equals(str(v, "STATUS"))) {
                valid = 1;   // the customer's own voucher
            } else if (str(v, "phone_no").isEmpty() && "NEW".equals(str(v, "STATUS")) && num(v, "MinimumAmt") <= amount) {
                valid = 0;   // one the customer may be given for this receipt
            } else {
                continue;
            }
            JsonObject o = v.deepCopy();
            o.remove("phone_no");
            o.addProperty("IsValid", valid);
            arr.add(o);
        }
        return Reply.json(200, arr);
    }

    private Reply voucherActivate(String merchant, JsonObject b) {
        keep("voucher_activation", b);
        for (JsonElement e : data.getAsJsonArray("sponsor_vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "SerialNo").equals(str(b, "serial_no_voucher")) && str(v, "phone_no").isEmpty()) {
                v.addProperty("phone_no", str(b, "phone_no"));
                v.addProperty("STATUS", "ACTIVE");
                return Reply.json(200, message("voucher " + str(v, "SerialNo") + " given to " + str(b, "phone_no")));
            }
        }
        return Reply.json(400, message("voucher not available"));
    }

    private Reply voucherRedeem(JsonObject b) {
        keep("voucher_redeem", b);
        for (JsonElement e : data.getAsJsonArray("independent_vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "voucher_code").equals(str(b, "voucher_code")) && str(v, "merchant").equalsIgnoreCase(str(b, "merchant"))) {
                if (v.get("redeemed").getAsBoolean()) {
                    return Reply.json(400, message("voucher " + str(v, "voucher_code") + " was already redeemed"));
                }
                v.addProperty("redeemed", true);
                return Reply.json(200, obj("url", "https://pos-portal.example/voucher/" + str(v, "voucher_code")));
            }
        }
        return Reply.json(400, message("voucher " + str(b, "voucher_code") + " does not exist"));
    }

    private JsonObject member(String no) {
        for (JsonElement e : data.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "cardno").equals(no) || str(m, "contact").equals(no)) {
                return m;
            }
        }
        return null;
    }

    private Reply memberEzyShare(String no) {
        JsonObject m = member(no);
        if (m == null) {
            return Reply.json(404, message("member " + no + " not found"));
        }
        JsonObject o = new JsonObject();
        for (String k : new String[]{"cardno", "name", "contact", "email", "dob", "level_name"}) {
            o.addProperty(k, str(m, k));
        }
        o.addProperty("agent_level", m.get("agent_level").getAsInt());
        return Reply.json(200, o);
    }

    private Reply memberCard(String no) {
        JsonArray arr = new JsonArray();
        JsonObject m = member(no);
        if (m != null) {
            JsonObject o = new JsonObject();
            o.addProperty("acc_cardno", Integer.parseInt(str(m, "cardno")));
            o.addProperty("acc_expired", str(m, "expired"));
            o.addProperty("acc_status", m.get("status").getAsInt());
            o.addProperty("acd_firstname", str(m, "name"));
            arr.add(o);
        }
        return Reply.json(200, arr);
    }

    // ------------------------------------------------------------------ e-menu

    private JsonObject emenu(String orderNo) {
        for (JsonElement e : data.getAsJsonArray("emenu_orders")) {
            if (str(e.getAsJsonObject(), "orderid").equalsIgnoreCase(orderNo)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String printerIp(String outlet, String group) {
        for (JsonElement e : data.getAsJsonArray("printers")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "OutletId").equalsIgnoreCase(outlet) && str(p, "group_id").equalsIgnoreCase(group)) {
                return str(p, "ip");
            }
        }
        return "";
    }

    private JsonObject orderLine(JsonObject order, JsonObject line, boolean withGroup) {
        JsonObject p = findProduct(str(line, "product_id"));
        double price = p == null ? 0 : p.getAsJsonArray("prices").get(0).getAsJsonObject().get("sell_price").getAsDouble();
        double qty = num(line, "qty");
        double option = num(line, "price_option");
        JsonObject o = new JsonObject();
        o.addProperty("product_id", str(line, "product_id"));
        o.addProperty("product_barcode", p == null ? "" : str(p, "Barcode"));
        o.addProperty("product_name", p == null ? "" : str(p, "LongDesc"));
        o.addProperty("price", price);
        o.addProperty("qty", qty);
        o.addProperty("currency_discount", 0.0);
        o.addProperty("percent_discount", 0.0);
        o.addProperty("product_name_special_char", p == null ? "" : str(p, "SpecialChar"));
        o.addProperty("total", round(price * qty));
        o.addProperty("options_name", str(line, "options_name"));
        o.addProperty("price_per_item", String.valueOf(round(price + option)));
        o.addProperty("price_option", option);
        o.addProperty("total_option", round(option * qty));
        o.addProperty("total_include_all", round((price + option) * qty));
        o.addProperty("remark", str(line, "remark"));
        o.addProperty("ip_printer_wifi", printerIp(str(order, "OutletId"), str(line, "group_id")));
        if (withGroup) {
            o.addProperty("group_id", str(line, "group_id"));
        }
        return o;
    }

    private JsonObject orderHead(JsonObject order) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"table_desc", "orderid", "date", "order_type", "remark", "customer_name", "customer_contact"}) {
            o.addProperty(k, str(order, k));
        }
        o.addProperty("count_guest", order.get("count_guest").getAsInt());
        o.addProperty("service_charges", num(order, "service_charges"));
        o.addProperty("delivery_fee", num(order, "delivery_fee"));
        return o;
    }

    private Reply emenuOrder(String orderNo, boolean withGroup) {
        JsonObject order = emenu(orderNo);
        if (order == null) {
            return Reply.json(404, message("order " + orderNo + " not found"));
        }
        JsonObject o = orderHead(order);
        JsonArray lines = new JsonArray();
        double total = 0;
        for (JsonElement e : order.getAsJsonArray("products")) {
            JsonObject line = orderLine(order, e.getAsJsonObject(), withGroup);
            total += num(line, "total_include_all");
            lines.add(line);
        }
        o.addProperty("total_charges", round(total + num(order, "service_charges") + num(order, "delivery_fee")));
        o.add("products", lines);
        return Reply.json(200, o);
    }

    private Reply placeOrderGroup(JsonObject b) {
        keep("place_order_group", b);
        for (JsonElement e : data.getAsJsonArray("emenu_orders")) {
            JsonObject order = e.getAsJsonObject();
            for (JsonElement l : order.getAsJsonArray("products")) {
                if (str(l.getAsJsonObject(), "group_id").equalsIgnoreCase(str(b, "group_id"))) {
                    JsonObject o = orderHead(order);
                    JsonObject line = orderLine(order, l.getAsJsonObject(), true);
                    o.addProperty("total_charges", num(line, "total_include_all"));
                    o.add("product", line);
                    return Reply.json(200, o);
                }
            }
        }
        return Reply.json(404, message("no order for group " + str(b, "group_id")));
    }

    private Reply placeOrderDone(String group, String process) {
        keep("place_order_done", obj("group_id", group, "process_type", process));
        return Reply.json(200, message("group " + group + " " + process));
    }

    // ------------------------------------------------------------------ payments

    private Reply gkashLogin(JsonObject b) {
        JsonObject t = terminal(str(b, "branch"), str(b, "terminal"));
        if (t == null) {
            return Reply.json(400, message("terminal not found"));
        }
        if (!t.has("gkash")) {
            return Reply.empty(204);
        }
        JsonObject g = t.getAsJsonObject("gkash");
        JsonObject term = obj("mid", str(g, "mid"), "tid", str(g, "tid"));
        term.addProperty("device_name", str(g, "device_name"));
        JsonObject login = obj("Auth", str(g, "Auth"), "CompanyName", str(g, "CompanyName"));
        login.addProperty("UserID", str(g, "UserID"));
        JsonObject r = new JsonObject();
        r.add("terminal", term);
        r.add("login_detail", login);
        return Reply.json(200, r);
    }

    private Reply gkashPayment(JsonObject b) {
        keep("gkash_payment", b);
        String status = str(b, "status").toLowerCase(Locale.ROOT);
        if (str(b, "referenceNo").isEmpty() || status.isEmpty() || status.contains("fail") || status.contains("cancel")) {
            return Reply.json(417, message("payment not complete: " + (status.isEmpty() ? "no status" : str(b, "status"))));
        }
        return Reply.json(202, message("payment recorded for " + str(b, "referenceNo")));
    }

    private Reply smartKotak(JsonObject b) {
        keep("smartkotak_payment", b);
        for (JsonElement e : data.getAsJsonArray("smartkotak_wallets")) {
            JsonObject w = e.getAsJsonObject();
            if (str(w, "qr_value").equals(str(b, "qr_value"))) {
                double amount = num(b, "amount");
                if (num(w, "balance") < amount) {
                    return Reply.json(412, message("insufficient SmartKotak credit"));
                }
                w.addProperty("balance", round(num(w, "balance") - amount));
                JsonObject r = obj("receipt_no", str(b, "receipt_no"));
                r.addProperty("balance", num(w, "balance"));
                return Reply.json(202, r);
            }
        }
        return Reply.json(412, message("unknown SmartKotak QR code"));
    }

    // ------------------------------------------------------------------ WebSocket

    static final class Frame {
        final Object to;
        final String text;

        Frame(Object to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    synchronized List<Frame> socketMessage(Object conn, String text) {
        List<Frame> out = new ArrayList<>();
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return out;
        }
        String type = str(m, "type");
        if ("connect".equals(type)) {
            sockets.put(str(m, "id"), conn);
        } else if ("onlineUser".equals(type)) {
            out.add(new Frame(conn, obj("type", "onlineUser", "status", "online").toString()));
        } else if ("message".equals(type)) {
            Object to = sockets.get(str(m, "to"));
            if (to != null) {
                out.add(new Frame(to, text));
            }
        }
        return out;
    }

    synchronized void socketClosed(Object conn) {
        sockets.values().removeIf(c -> c == conn);
    }

    // ------------------------------------------------------------------ helpers

    private void keep(String kind, JsonElement e) {
        posts.computeIfAbsent(kind, k -> new ArrayList<>()).add(e == null ? new JsonObject() : e);
    }

    private JsonObject outlet(String id) {
        for (JsonElement e : data.getAsJsonArray("outlets")) {
            if (str(e.getAsJsonObject(), "OutletId").equalsIgnoreCase(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject terminal(String outlet, String terminal) {
        for (JsonElement e : data.getAsJsonArray("terminals")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "OutletId").equalsIgnoreCase(outlet) && str(t, "Terminal").equalsIgnoreCase(terminal)) {
                return t;
            }
        }
        return null;
    }

    private List<JsonObject> cashiersOf(String outlet) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("cashiers")) {
            if (str(e.getAsJsonObject(), "OutletId").equalsIgnoreCase(outlet)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static boolean hasRight(JsonObject cashier, String action) {
        for (JsonElement r : cashier.getAsJsonArray("rights")) {
            if (r.getAsString().equalsIgnoreCase(action)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject findProduct(String code) {
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "Item_Code").equalsIgnoreCase(code) || str(p, "Barcode").equals(code)) {
                return p;
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        try {
            String s = str(o, key).trim();
            return s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static int intOf(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static JsonObject message(String text) {
        return obj("message", text);
    }

    static JsonObject obj(String k, Object v, Object... more) {
        JsonObject o = new JsonObject();
        add(o, k, v);
        for (int i = 0; i + 1 < more.length; i += 2) {
            add(o, (String) more[i], more[i + 1]);
        }
        return o;
    }

    private static void add(JsonObject o, String k, Object v) {
        if (v instanceof JsonElement) {
            o.add(k, (JsonElement) v);
        } else if (v instanceof Number) {
            o.addProperty(k, (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty(k, (Boolean) v);
        } else {
            o.addProperty(k, v == null ? "" : v.toString());
        }
    }

    // ------------------------------------------------------------------ request / reply

    static final class Call {
        final String method;
        final String host;
        final String path;
        final String query;
        final String contentType;
        final byte[] body;
        final boolean secure;
        private final Map<String, String> params = new HashMap<>();

        Call(String method, String host, String path, String query, String contentType, byte[] body, boolean secure) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            this.contentType = contentType;
            this.body = body;
            this.secure = secure;
            for (String pair : this.query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)).toLowerCase(Locale.ROOT), decode(pair.substring(eq + 1)));
                }
            }
        }

        String param(String name) {
            String v = params.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        JsonElement json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonNull() ? null : e;
            } catch (RuntimeException e) {
                return null;
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        boolean isMultipart() {
            return contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
        }

        /** Parts of a multipart/form-data body by name (raw bytes). */
        Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            int b = contentType.indexOf("boundary=");
            if (b < 0) {
                return parts;
            }
            String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
            // ISO-8859-1 maps bytes to chars one to one, so the parts come back byte-exact
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) {
                    continue;
                }
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }

        String bodyText() {
            if (!isMultipart()) {
                return new String(body, StandardCharsets.UTF_8);
            }
            JsonObject o = new JsonObject();
            for (Map.Entry<String, byte[]> p : multipart().entrySet()) {
                boolean text = p.getValue().length < 200 && !new String(p.getValue(), StandardCharsets.ISO_8859_1).contains("\0");
                o.addProperty(p.getKey(), text ? new String(p.getValue(), StandardCharsets.UTF_8) : "<" + p.getValue().length + " bytes>");
            }
            return o.toString();
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(int status, String type, byte[] b) {
            return new Reply(status, type, b);
        }

        static Reply empty(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }
}
