/*
 * Loads the modifier groups of one item code for a cart product, with each sub-modifier's selected
 * flag, on a background thread. The background step fills a raw-resource SQL template with the
 * receipt, item code and cart product id, reads one MdlModifierCollection per row, then groups the
 * rows by group id into MdlModifier objects holding their MdlSubModifier lists. Each load drops
 * the helper at its end, and onStartLoading creates a new one, so a repeat load needs
 * onStartLoading to run first.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlModifierCollection;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlSubModifier;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.Modifier_Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoaderProductModifier extends AsyncTaskLoader<List<MdlModifier>> {

    private static final String TAG = "LoaderProductModifier" ;

    private String itemCode ;
    private String idCartProduct ;
    private String receiptId ;
    private DownloadedDataSqlHelper dataSqlHelper ;

    public static final int TAG_REQUEST = 0x00FF06;

    /**
     * The ids are fixed for the loader's life; each is escaped into the query and must not be
     * null.
     */
    public LoaderProductModifier(@NonNull Context context, String receiptId, String itemCode, String idCartProduct) {
        super(context);

        this.receiptId = receiptId ;
        this.itemCode = itemCode ;
        this.idCartProduct = idCartProduct ;

        dataSqlHelper = new DownloadedDataSqlHelper(getContext()) ;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Needed after any finished load, since loadInBackground sets the helper to null.
        if (dataSqlHelper == null) dataSqlHelper = new DownloadedDataSqlHelper(getContext()) ;

        this.forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Nullable
    @Override
    public List<MdlModifier> loadInBackground() {
        // Returns null when no helper exists, which happens if a load runs again without
        // onStartLoading in between.
        if (dataSqlHelper==null) return null ;

        List<MdlModifier> listModifier = new ArrayList<>();

        String QUERY = Utils.readTextFromRawResource(getContext(),R.raw.load_modifier_product_for_insert_cart) ;
        // If the template cannot be read, an empty list is returned.
        if (QUERY != null) {
            QUERY = QUERY.replace("@receipt_id", escapeLiteral(receiptId));
            QUERY = QUERY.replace("@item_code", escapeLiteral(itemCode));
            QUERY = QUERY.replace("@id_product", escapeLiteral(idCartProduct));

            List<MdlModifierCollection> listCollection = new ArrayList<>();
            SQLiteDatabase dbRead = dataSqlHelper.getReadableDatabase_("LoaderProductModifier");
            Cursor cursor = dbRead.rawQuery(QUERY, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        listCollection.add(Modifier_Constant.getCursorModifierCollection(cursor));

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            Log.d(TAG, "loadInBackground: " + listCollection);

            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbRead, "LoaderProductModifier");

            Map<Integer, MdlModifier> modifierMap = new HashMap<>();

            // Example: rows for groups 1, 1, 2 give two modifiers, group 1 with two sub-modifiers
            // and group 2 with one; the first row of a group supplies its name, min and max select
            // and remark.
            for (MdlModifierCollection collection : listCollection) {
                int groupId = collection.getGroupId();

                MdlModifier modifier = modifierMap.get(groupId);

                if (modifier == null) {
                    modifier = new MdlModifier(groupId, collection.getName());

                    modifier.setMinSelect(collection.getMinSelect());
                    modifier.setMaxSelect(collection.getMaxSelect());
                    modifier.setRemark(collection.getRemark());

                    modifierMap.put(groupId, modifier);
                }

                MdlSubModifier subModifier = new MdlSubModifier(collection.getSubId(), collection.getGroupId());
                subModifier.setName(collection.getSubName());
                subModifier.setPrice(collection.getPrice());
                subModifier.setSelected(collection.isSelected());

                // Add the sub-modifier to the modifier's list
                modifier.getListSubModifier().add(subModifier);
            }

            // HashMap.values has no set order, so groups may come back in an order unlike the
            // query's; sub-modifiers keep cursor order within a group.
            listModifier = new ArrayList<>(modifierMap.values());
        }

        dataSqlHelper.closeDatabase(dataSqlHelper,"LoaderProductModifier");
        dataSqlHelper = null ;

        return listModifier;
    }

    /**
     * Doubles single quotes so text stays inside a quoted SQL literal, e.g. a'b becomes a''b; a
     * null value throws.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }
}
