/*
 * Shows one open item taken from the fragment arguments, fills the header views from its product,
 * and lists that item code's rows per price level in a RecyclerView. When the adapter asks to edit
 * a row, a DecimalInputDialog opens as a child fragment. Its returned level and price go into the
 * adapter first. Every adapter row is then written back to the product_open_item table in one
 * transaction, updating rows that exist for the level and item code and inserting the rest. Cancel
 * dismisses the dialog and hands the item to the listener from setResponseListener, which needs to
 * be set before cancel is tapped.
 */
package com.dortaren.ezypos_prod.ezypos_module.open_item_module.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.DecimalInputDialog;
import com.dortaren.ezypos_prod.ezypos_module.open_item_module.adapter.ApplyOpenItemOnAgentLevelAdapter;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductOpenItem;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.OpenItem_Constant;

import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused"})
public class ApplyOpenItemDialog extends DialogFragment
        implements View.OnClickListener, ApplyOpenItemOnAgentLevelAdapter.IApplyOpenItemOnAgentLevel {

    // TAG also serves as the argument key under which the parcelable open item is read in
    // onCreateView.
    public static final String TAG = "ApplyOpenItemDialog";
    private Context mContext;
    private MdlProductOpenItem openItem;
    private ApplyOpenItemOnAgentLevelAdapter adapter;
    // Kept as a field so the long-description click can anchor its tooltip to this view.
    private TextView tvLongDesc;
    private IApplyOpenItem responseListener;

    // Callback to the host; it receives the open item read from the arguments when cancel is
    // tapped.
    public interface IApplyOpenItem {
        void onResponseApplyOpenItem(MdlProductOpenItem item);
    }

    public void setResponseListener(IApplyOpenItem responseListener) {
        this.responseListener = responseListener;
    }

    // Runs on each resume to stretch the window to full width and center it, and to resize it
    // rather than cover it when the keyboard opens; it returns early while the dialog or its
    // window is absent.
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null)
            return;
        if(getDialog().getWindow() == null)
            return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apply_open_item_dialog, container, false);
        mContext = v.getContext();
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        if (getArguments() != null) {
            openItem = getArguments().getParcelable(TAG);
        }
        // Without an item, the layout is returned with its fields unfilled and no adapter is
        // created, so adapter stays null.
        if (openItem != null) {
            MdlProduct product = openItem.getProduct();
            // An empty path means no image, and the ImageView keeps its layout default.
            if (product.getPathImage().length() > 0)
                ((ImageView) v.findViewById(R.id.iv_item)).setImageBitmap(BitmapFactory.decodeFile(product.getPathImage()));

            ((TextView) v.findViewById(R.id.tv_item_code)).setText(openItem.getItemCode());
            ((TextView) v.findViewById(R.id.tv_barcode)).setText(product.getBarcode());
            ((TextView) v.findViewById(R.id.tv_short_desc)).setText(product.getShortDesc());
            // The long text is the short description plus the special characters in parentheses,
            // e.g. "Rice" and "5kg" give "Rice(5kg)"; the click handler rebuilds the same string.
            String longDesc = product.getShortDesc();
            if (product.getSpecialChar().length() > 0) longDesc += "(" + product.getSpecialChar() + ")";
            tvLongDesc = (TextView) v.findViewById(R.id.tv_long_desc);
            tvLongDesc.setText(longDesc);
            v.findViewById(R.id.tv_long_desc).setOnClickListener(this);
            // A weight item with weight type W shows "YES(W)"; any other item shows "NO".
            String weightItem = (product.isWeightItem() ? "YES" : "NO");
            if (product.isWeightItem())
                weightItem += "(" + product.getWeightType() + ")";
            ((TextView) v.findViewById(R.id.tv_weight_item)).setText(weightItem);
            ((TextView) v.findViewById(R.id.tv_created_dt)).setText((openItem.getCreatedDt().length() > 0 ? openItem.getCreatedDt() : "-"));
            ((TextView) v.findViewById(R.id.tv_modified_dt)).setText((openItem.getModifiedDT().length() > 0 ? openItem.getModifiedDT() : "-"));

            RecyclerView listView = (RecyclerView) v.findViewById(R.id.list_view);
            listView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            listView.setHasFixedSize(true);
            // The dialog itself is the adapter's edit callback, so row edits arrive in
            // onEditOpenItemOnAgentLevel.
            listView.setAdapter(adapter = new ApplyOpenItemOnAgentLevelAdapter(mContext, this));

            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
            // The rows for every stored price level of this item code are fetched while the view
            // is created and become the adapter's list.
            List<MdlProductOpenItem> listOpenItemOnLevel = OpenItem_Constant.getOpenItemWithLevelOnItemCode(dataSqlHelper, openItem.getItemCode());
            adapter.setListItem(listOpenItemOnLevel);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The item is dismissed and then reported back as read from the arguments; price
                // edits have already been written to the database and are not carried in this
                // callback.
                dismissAllowingStateLoss();
                responseListener.onResponseApplyOpenItem(openItem);
                break;
            case R.id.tv_long_desc:
                MdlProduct product = openItem.getProduct();
                String longDesc = product.getShortDesc();
                if (product.getSpecialChar().length() > 0) longDesc += "(" + product.getSpecialChar() + ")";
                Utils.showToolTip(mContext, tvLongDesc, longDesc);
                break;
        }
    }

    @Override
    public void onEditOpenItemOnAgentLevel(final int level, float price) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        DecimalInputDialog decimalInputDialog = new DecimalInputDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("DecimalInputLevel", level);
        bundle.putFloat("DecimalInputPrice", price);
        decimalInputDialog.setArguments(bundle);
        decimalInputDialog.setIEditListener(new DecimalInputDialog.IDecimalInput() {
            @Override
            public void iEditDecimalInput(int level, float price) {
                // The adapter is updated before the database so the loop below reads the new price
                // through getListItem.
                adapter.editPriceOnLevel(level, price);
                // One timestamp is shared by all rows written in this pass; on insert it fills
                // both the created and the modified date.
                String modifiedDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()),
                        QUERY;
                boolean isExist;
                Cursor c;
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
                SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("ApplyOpenItemDialog onEditOpenItemOnAgentLevel");
                // The whole loop runs in one transaction so all rows commit together.
                dbWrite.beginTransaction();
                List<MdlProductOpenItem> listItem = adapter.getListItem();
                // Every row is written, not only the edited level; each is looked up by price
                // level and item code to choose between UPDATE and INSERT.
                for (MdlProductOpenItem i : listItem) {
                    isExist = false;
                    String priceLevel = String.valueOf(i.getPriceLevel());
                    String itemCode = String.valueOf(i.getItemCode());
                    QUERY = "SELECT * FROM product_open_item " +
                            "WHERE price_level__ = ? AND item_code = ?;";
                    c = dbWrite.rawQuery(QUERY, new String[]{priceLevel, itemCode});
                    // When the lookup finds no row, isExist stays false and the row is inserted.
                    if(c != null) {
                        if(c.moveToFirst())
                            isExist = true;
                        c.close();
                    }
                    if(isExist) {
                        QUERY = "UPDATE product_open_item SET " +
                                "price__ = ?, " +
                                "modified_dt__ = ? " +
                                "WHERE price_level__ = ? AND item_code = ?;";
                        // The price is stored as text through String.valueOf, e.g. 12.5f becomes
                        // "12.5".
                        dbWrite.execSQL(QUERY, new Object[]{String.valueOf(i.getPrice()), modifiedDT, priceLevel, itemCode});
                    }else {
                        QUERY = "INSERT INTO product_open_item(" +
                                "item_code, price__, price_level__, created_dt_, modified_dt__ " +
                                ") values (" +
                                "?, ?, ?, " +
                                "?, " +
                                "? )";
                        dbWrite.execSQL(QUERY, new Object[]{itemCode, String.valueOf(i.getPrice()), priceLevel, modifiedDT, modifiedDT});
                    }
                }
                // Marking success before endTransaction makes it commit; without the mark,
                // endTransaction rolls back every write in the loop.
                dbWrite.setTransactionSuccessful();
                dbWrite.endTransaction();
                dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "price_super_seven");
            }
        });
        // Not cancelable, so the input dialog cannot be dismissed by the back key or an outside
        // touch.
        decimalInputDialog.setCancelable(false);
        decimalInputDialog.show(ft, "DecimalInputDialog");
    }
}
