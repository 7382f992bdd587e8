/*
 * Shows sellable products in a RecyclerView and turns taps on each row into cart changes for the
 * current receipt. setListItem must supply the list and the receipt before any plus or minus
 * button is used, because those buttons pass the stored receipt to onActionPostProductAdapter, and
 * the adapter itself is the callback they call. That method builds a one-unit cart line, writes it
 * through CartProduct_Constant.insertCartProduct, then changes the row's quantity in cart and
 * reports to IActionMainPost. Products with modifiers and plain row taps go to the optional
 * IProductAdapterListener instead. onActionReadyPostProductAdapter, updateItemInList and
 * updateItemQuantity let outside code push a prepared cart line or a new quantity back into the
 * matching row.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.pos_system.helper.IActionMainPost;
import com.dortaren.ezypos_prod.pos_system.helper.IActionPostProductAdapter;
import com.dortaren.ezypos_prod.pos_system.model_helper.MdlCartControlQuantity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PostProductAdapter extends RecyclerView.Adapter<PostProductAdapter.PostProductViewHolder> implements IActionPostProductAdapter{

    /**
     * Longest product name or special-character text shown before it is cut and "..." is added.
     */
    private static final int LENGTH_TITLE = 50;

    private static final String TAG = "PostProductAdapter";

    private Context context;
    private IActionMainPost mainPost;
    private IProductAdapterListener clickListener;
    /**
     * After setListItem this is the caller's own list object, not a copy, so updateListItem
     * appends into that same list.
     */
    private List<MdlProduct> listItem = new ArrayList<>();
    /**
     * Receipt that every plus or minus tap writes into; it stays null until setListItem runs.
     */
    private MdlCartReceipt receipt;
    private DownloadedDataSqlHelper dataSqlHelper;

    public PostProductAdapter(Context context, DownloadedDataSqlHelper dataSqlHelper, IActionMainPost mainPost) {
        this.context = context;
        this.mainPost = mainPost;
        this.dataSqlHelper = dataSqlHelper;
    }

    public PostProductAdapter(Context context, DownloadedDataSqlHelper dataSqlHelper, IActionMainPost mainPost, IProductAdapterListener clickListener) {
        this.context = context;
        this.mainPost = mainPost;
        this.clickListener = clickListener;
        this.dataSqlHelper = dataSqlHelper;
    }

    /*
     * Replaces the shown products; without a receipt, the current receipt is loaded from the saved receipt id.
     */
    public void setListItem(MdlCartReceipt receipt, List<MdlProduct> products){
        // The old list is cleared before it is replaced, unless the caller passed this same list
        // object back in.
        if (listItem!=null && listItem != products){
            listItem.clear();
        }
        if (receipt != null) {
            this.receipt = receipt;
        } else{
            this.receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper,
                                                               EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
        }
        // Java assigns the reference here, so later changes the caller makes to products show up
        // in the adapter without a notify call.
        this.listItem = products;
        notifyDataSetChanged();
    }

    public void updateListItem(List<MdlProduct> updateProducts){
        // The new rows start at the old size; for example, with 20 rows and 10 added, positions 20
        // to 29 are announced as inserted.
        int tmpStartPosition = listItem.size();
        listItem.addAll(updateProducts);
        notifyItemRangeInserted(tmpStartPosition, updateProducts.size());
    }

    @Override
    public void onActionPostProductAdapter(int position,
                                           MdlCartReceipt posReceipt,
                                           MdlProduct posMaterial,
                                           String math_action) {

        // Products that have modifiers go to the click listener rather than straight into the
        // cart. This path needs the four-argument constructor; otherwise clickListener is null
        // and nothing happens.
        if (posMaterial.getCount_modifier() > 0) {
            if (clickListener != null) {
                clickListener.onItemProductAdapterListener(posMaterial, position);
            }
        } else {
            // The new cart line is always one unit at the product's list price, which is also
            // recorded as the original unit price. The same line is used for both "+" and "-", and
            // math_action tells insertCartProduct which way to apply it.
            MdlCartProduct posProduct = new MdlCartProduct();
            posProduct.setReceiptId(posReceipt.getReceiptID());
            posProduct.setItemCode(posMaterial.getItemCode());
            posProduct.setBarcode(posMaterial.getBarcode());
            posProduct.setDesc(posMaterial.getShortDesc());
            posProduct.setSpecialChar(posMaterial.getSpecialChar());
            posProduct.setOriginalPricePerUnit(posMaterial.getPriceProduct().getPrice());
            posProduct.setWeightItem(posMaterial.isWeightItem());
            posProduct.setWeightType(posMaterial.getWeightType());
            posProduct.setPrice(posMaterial.getPriceProduct().getPrice());
            posProduct.setQuantity(1);
            posProduct.setStatus(1);

            if (posMaterial.getSelectedPromotionProduct() != null) {
                MdlPromotion mdl = posMaterial.getSelectedPromotionProduct();
                posProduct.setAmountPercentPromotion(mdl.getPercentDiscount());
                posProduct.setAmountCurrencyPromotion(mdl.getCurrencyDiscount());
            }

            // The database write comes first, and the row count changes only if the write
            // succeeds, so the shown quantity does not drift from the stored cart.
            final MdlCartControlQuantity isInsert = CartProduct_Constant.insertCartProduct(dataSqlHelper,
                                                                                           posReceipt,
                                                                                           posProduct,
                                                                                           math_action);
            if (isInsert.isSuccess()) {
                // Any math_action other than "+" counts as a decrement, and the count never drops
                // below zero. For example, 1 then "-" gives 0, and a second "-" leaves it at 0.
                if (math_action.equals("+")) {
                    listItem.get(position).setQuantityInCart(listItem.get(position).getQuantityInCart() + 1);
                } else if (listItem.get(position).getQuantityInCart() > 0) {
                    listItem.get(position).setQuantityInCart(listItem.get(position).getQuantityInCart() - 1);
                }
                notifyItemChanged(position);
                mainPost.updateResponseCart(posReceipt, posProduct, math_action, 0, true, true);
            } else {
                // A failed write changes no row. It is only passed on to mainPost when the result
                // reports isVoidProduct.
                if (isInsert.isVoidProduct()) {
                    mainPost.onVoidProductFromList(posReceipt, posProduct);
                }
            }
        }

    }

    @Override
    public void onActionReadyPostProductAdapter(int position, MdlCartReceipt posReceipt, MdlCartProduct posProduct) {
        // With no receipt given, the receipt whose id is saved under "curr_receipt_id" is used
        // instead.
        if (posReceipt == null) {
            posReceipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper,
                                                             EzyPosApplication.getSharedPreferences().getString("curr_receipt_id",""));
        }
        final String mathAction;
        // This looks up the line already stored for this item code and barcode, using the saved
        // receipt id rather than posReceipt's id.
        final MdlCartProduct cartProduct = CartProduct_Constant.getCartProductOnCodeAndReceiptId(dataSqlHelper,
                                                                                                 EzyPosApplication.getSharedPreferences().getString("curr_receipt_id",""),
                                                                                                 posProduct.getItemCode(),
                                                                                                 posProduct.getBarcode());
         if (cartProduct!=null){
             // The direction comes from comparing the stored quantity with the new one. Stored 3
             // and new 2 gives "-". Equal quantities, or no stored line, give "+".
             if (cartProduct.getQuantity()>posProduct.getQuantity()){
                 mathAction = "-";
             } else {
                 mathAction = "+";
             }
         } else{
            mathAction = "+";
         }

        /*
         * update new qty in product adapter UI.
         */
        final MdlCartControlQuantity isInsert = CartProduct_Constant.insertCartProduct(dataSqlHelper,
                                                                                       posReceipt,
                                                                                       posProduct,
                                                                                       mathAction);
        if (isInsert.isSuccess()) {
            // The row is set to the sum over every stored line with this item code in the receipt,
            // not to posProduct's own quantity, then rounded. For example, lines of 1.5 and 2 give
            // 3.5, which becomes 4.
            float qty_item = extractAllQtyInProductReceipt(posProduct.getItemCode(),
                                                           posReceipt.getReceiptID());
            listItem.get(position).setQuantityInCart(Math.round(qty_item));
            notifyItemChanged(position);
            mainPost.updateResponseCart(posReceipt, posProduct, mathAction, 0, true, true);
        }
    }

    /**
     * Adds up the quantity column of every cart_product_super_seven row that matches both the item
     * code and the receipt id. It returns 0 when no row matches. It opens its own helper from
     * context rather than using the shared field, and closes the cursor, then the database, before
     * it returns.
     */
    float extractAllQtyInProductReceipt(String item_code, String receipt_id) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        SQLiteDatabase dbReader = dataSqlHelper.getReadableDatabase_(TAG);
        String sql = "select quantity as qty from cart_product_super_seven where item_code = ? and receipt_id = ?;";
        Cursor c = dbReader.rawQuery(sql, new String[]{item_code, receipt_id});
        float sumQty = 0;
        if (c.moveToFirst()) {

            do {
                // Each quantity is read as text and parsed as a float, so fractional quantities
                // keep their fractions in the sum.
                float qty_db = Float.parseFloat(c.getString(c.getColumnIndexOrThrow("qty")));
                sumQty = sumQty + qty_db;

            } while (c.moveToNext());

        }
        c.close();
        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbReader, TAG);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        return sumQty;
    }

    /**
     * Finds the first product whose item code matches, ignoring case, and sets its quantity in
     * cart to the rounded cart quantity. If no row matches, nothing changes.
     */
    public void updateItemInList(MdlCartProduct posProduct){
        int pos = -1;
        for (int i=0; i < listItem.size(); i++){
            if (posProduct.getItemCode().equalsIgnoreCase(listItem.get(i).getItemCode())){
                pos = i;
                break;
            }
        }

        if (pos > -1){
            listItem.get(pos).setQuantityInCart(Math.round(posProduct.getQuantity()));
            notifyItemChanged(pos);
        }
    }

    @Override
    public PostProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_post_product, parent, false);
        return new PostProductViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(PostProductViewHolder holder, int position) {
        // Each bind rebuilds every field of the row, including every visibility, because recycled
        // holders keep whatever state an earlier product left in them.
        MdlProduct item = listItem.get(position);

        String msg = item.getShortDesc();
        // Cutting keeps the first 50 characters and adds "...", so a 60-character name is shown as
        // 53 characters.
        if (msg.length() > LENGTH_TITLE){
            msg = msg.substring(0, LENGTH_TITLE);
            msg = msg + "...";
        }

        String msg_Sp_Char = item.getSpecialChar();
        // An empty special-character text hides its view entirely (GONE), so it takes no space in
        // the row.
        if (msg_Sp_Char.length() > 0){
            holder.tvItemNameSpecialChar.setVisibility(View.VISIBLE);
            if (msg_Sp_Char.length() > LENGTH_TITLE){
                msg_Sp_Char = msg_Sp_Char.substring(0, LENGTH_TITLE);
                msg_Sp_Char = msg_Sp_Char + "...";
            }
            holder.tvItemNameSpecialChar.setText(msg_Sp_Char);
        } else{
            holder.tvItemNameSpecialChar.setVisibility(View.GONE);
        }

        holder.tvItemTitle.setText(item.getBarcode());
        holder.tvItemBarcode.setText(item.getBarcode());
        holder.tvItemName.setText(msg);

        // String.format uses the device's default locale, so the decimal separator follows the
        // device settings.
        holder.tvItemPrice.setText(String.format("%.2f", item.getPriceProduct().getPrice()));
        holder.tvQuantity.setText(String.valueOf(item.getQuantityInCart()));

        // The product image is decoded from its file path on every bind; a missing file shows the
        // ic_no_image drawable instead.
        File imgFile = new File(item.getPathImage());
        if (imgFile.exists())
        {
            Bitmap myBitmap = BitmapFactory.decodeFile(item.getPathImage());
            holder.ivItem.setImageBitmap(myBitmap);
        } else {
            holder.ivItem.setImageResource(R.drawable.ic_no_image);
        }

        if (item.getSelectedPromotionProduct() != null) {
            // getPricePromo_and_Dis gives the amount taken off the list price. The promo row is
            // shown only when that amount is above zero, with price minus amount as its value; for
            // example, 10 minus 2 shows 8.
            float selected_price_promo =
                    UtilsWholeCart.getPricePromo_and_Dis(item.getPriceProduct().getPrice(),
                                                         item.getSelectedPromotionProduct().getCurrencyDiscount(),
                                                         item.getSelectedPromotionProduct().getPercentDiscount());
            if (selected_price_promo > 0) {
                float final_price = item.getPriceProduct().getPrice() - selected_price_promo;
                holder.vUnitPricePromo.setVisibility(View.VISIBLE);
                holder.llUnitPricePromo.setVisibility(View.VISIBLE);
                holder.tvItemUnitPricePromo.setText(Utils.setDecimal2Points(final_price));
            } else {
                holder.vUnitPricePromo.setVisibility(View.GONE);
                holder.llUnitPricePromo.setVisibility(View.GONE);
            }
        } else {
            holder.vUnitPricePromo.setVisibility(View.GONE);
            holder.llUnitPricePromo.setVisibility(View.GONE);
        }

        // Weighted items show a notice on the row, and the row's click handlers refuse them.
        if (item.isWeightItem()){
            holder.tvMessageWeightItem.setVisibility(View.VISIBLE);
        } else{
            holder.tvMessageWeightItem.setVisibility(View.GONE);
        }

    }

    /**
     * Finds the first product whose item code matches exactly. If none matches, pos ends up equal
     * to the list size, and nothing is updated.
     */
    public void updateItemQuantity(String itemCode, int qty, String uniqueId) {
        Iterator iterator = listItem.iterator();
        int pos = 0;
        while (iterator.hasNext()) {
            MdlProduct product = (MdlProduct) iterator.next();
            if (product.getItemCode().equals(itemCode)){
                break;
            }
            pos++;
        }

        if (pos >= listItem.size()) {
            return;
        }
        // Unlike the plus and minus path, this sets an absolute quantity and also stores the cart
        // unique id on the product.
        listItem.get(pos).setQuantityInCart(qty);
        listItem.get(pos).setCartUniqueId(uniqueId);
        notifyItemChanged(pos);

    }

    @Override
    public int getItemCount() {
        // The null check is needed because setListItem stores whatever list it receives, which may
        // be null.
        return listItem != null ? listItem.size() : 0;
    }

    /**
     * Holds the views of one product row and wires its three click handlers. Each handler reads
     * the current adapter position at click time and ignores the click if the row is no longer
     * bound.
     */
    public class PostProductViewHolder extends RecyclerView.ViewHolder {
        TextView tvItemTitle, tvItemBarcode, tvItemName, tvItemNameSpecialChar, tvItemPrice, tvQuantity, tvItemUnitPricePromo;
        ImageView ivItem;
        Button btnAddItem, btnMinusItem;
        View vUnitPricePromo;
        LinearLayout llUnitPricePromo;
        TextView tvMessageWeightItem;

        public PostProductViewHolder(View itemView, final IActionPostProductAdapter callback) {
            super(itemView);
            tvItemTitle = itemView.findViewById(R.id.tv_item_title);
            tvItemBarcode = itemView.findViewById(R.id.tv_item_barcode);
            ivItem = itemView.findViewById(R.id.iv_item);
            tvItemName = itemView.findViewById(R.id.tv_item_name);
            tvItemNameSpecialChar = itemView.findViewById(R.id.tv_item_name_special_char);
            tvItemPrice = itemView.findViewById(R.id.tv_item_unit_price);
            tvQuantity = itemView.findViewById(R.id.tv_item_qty);
            btnAddItem = itemView.findViewById(R.id.btn_add_item);
            btnMinusItem = itemView.findViewById(R.id.btn_minus_item);
            vUnitPricePromo = itemView.findViewById(R.id.v_item_unit_price_promo);
            llUnitPricePromo = itemView.findViewById(R.id.ll_item_unit_price_promo);
            tvItemUnitPricePromo = itemView.findViewById(R.id.tv_item_unit_price_promo);
            tvMessageWeightItem = itemView.findViewById(R.id.tv_weight_item);

            btnAddItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MdlProduct item = listItem.get(getAdapterPosition());
                    // Weighted items cannot be added one unit at a time; the user gets a toast
                    // instead of a cart change.
                    if (!item.isWeightItem()){
                        callback.onActionPostProductAdapter(getAdapterPosition(),
                                               receipt,
                                               listItem.get(getAdapterPosition()),
                                               "+");
                    } else {
                        Toast.makeText(context, "Item need a weight barcode", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            btnMinusItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MdlProduct item = listItem.get(getAdapterPosition());
                    if (!item.isWeightItem()){
                        callback.onActionPostProductAdapter(getAdapterPosition(),
                                                            receipt,
                                                            listItem.get(getAdapterPosition()),
                                                            "-");
                    } else {
                        Toast.makeText(context, "Item need a weight barcode", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // A tap on the row itself goes to clickListener whether or not the product has
            // modifiers, and does nothing when the adapter was built without a listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MdlProduct item = listItem.get(getAdapterPosition());
                    if (!item.isWeightItem()){
                        if (clickListener != null) {
                            clickListener.onItemProductAdapterListener(listItem.get(getAdapterPosition()),
                                                                       getAdapterPosition());
                        }
                    } else {
                        Toast.makeText(context, "Item need a weight barcode", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Receives a product and its row position when the product needs extra input before it goes
     * into the cart, for example choosing modifiers.
     */
    public interface IProductAdapterListener{
        void onItemProductAdapterListener(MdlProduct mdl, int position);
    }
}
