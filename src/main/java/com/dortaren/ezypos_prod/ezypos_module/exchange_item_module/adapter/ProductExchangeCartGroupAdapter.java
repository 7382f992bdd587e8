/*
 * Lists exchange groups, and each row shows the product being exchanged, a nested
 * ProductExchangeCartAdapter with the group's other products, and the net total of both. This
 * adapter is the click listener of every nested adapter: tapping a nested product opens
 * MoreMenuCartProductDialog under the cart dialog with the current receipt, and closing it asks
 * the callback to refresh. The edit and void buttons go to IProductExchangeCartGroup. Edit first
 * looks up the previous-sale item from the group id, so that it can either edit at once or offer a
 * menu that includes changing the quantity.
 */
package com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.ProductExchangeCartDialog;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlExchangeItemGroup;
import com.dortaren.ezypos_prod.pos_system.dialog.MoreMenuCartProductDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductExchangeCartGroupAdapter extends RecyclerView.Adapter<ProductExchangeCartGroupAdapter.ProductExchangeCartGroupViewHolder> implements ProductExchangeCartAdapter.IProductExchangeCart {

    private Context context;
    private List<MdlExchangeItemGroup> listItem;
    private ProductExchangeCartDialog cartDialog;
    /**
     * Gets every edit, quantity, void and refresh request; it is called without a null check, so
     * it must be set.
     */
    private IProductExchangeCartGroup callback;
    /**
     * Opened once at construction and used by the edit button's previous-sale lookup.
     */
    private DownloadedDataSqlHelper dataSqlHelper;

    public ProductExchangeCartGroupAdapter(Context context, ProductExchangeCartDialog cartDialog, IProductExchangeCartGroup callback) {
        this.context = context;
        this.cartDialog = cartDialog;
        this.callback = callback;
        this.listItem = new ArrayList<>();
        dataSqlHelper = new DownloadedDataSqlHelper(context);
    }

    @Override
    public ProductExchangeCartGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_exchange_cart, parent, false);
        return new ProductExchangeCartGroupViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ProductExchangeCartGroupViewHolder holder, int position) {

        MdlExchangeItemGroup item = listItem.get(position);
        MdlCartProduct product = item.getProductExchange();

        // An empty image path shows the placeholder, and any other path is decoded as a bitmap.
        if(null != product.getProduct()){
            if(!product.getProduct().getPathImage().equals("")){
                Bitmap bitmap = BitmapFactory.decodeFile(product.getProduct().getPathImage());
                holder.ivItem.setImageBitmap(bitmap);
            }else{
                holder.ivItem.setImageResource(R.drawable.ic_no_image);
            }
        }

        holder.tvName.setText(product.getDesc());
        holder.tvBarcode.setText(product.getBarcode());
        // The exchanged product's net charge is shown without its sign: -12.50 shows as 12.50.
        holder.tvPrice.setText(Utils.setDecimal2Points(Math.abs(Constant_Sales.calculateNetChargesForListOfProduct(Collections.singletonList(product)))));
        // Whole quantities are rounded and shown without decimals, such as 3.0 as "3"; others,
        // such as 1.25, go through the two-decimal formatter.
        holder.tvQty.setText(Utils.hasZeroDecimals(product.getQuantity()) ? String.valueOf(Math.round(product.getQuantity())) : Utils.setDecimal2Points(product.getQuantity()));
        holder.tvUnitMeasure.setText(Constant_Sales.isWeight(product) ? "Kg" : "Qty");

        //set up list view
        holder.adapter.setListItem(item.getListProduct());

        //calculate total
        List<MdlCartProduct> listProduct = new ArrayList<>(item.getListProduct());
        // A copy is made so that adding the exchanged product leaves the group's own list
        // untouched; the total keeps its sign, unlike the price above.
        listProduct.add(product);
        holder.tvTotalExchange.setText(Utils.setDecimal2Points(Constant_Sales.calculateNetChargesForListOfProduct(listProduct)));
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    /**
     * Replaces the whole list and redraws every row; a null list shows nothing.
     */
    public void setListItem(List<MdlExchangeItemGroup> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    @Override
    public void onProductExchangeCartClickListener(MdlCartProduct item, boolean isPrevSale) {
        FragmentManager fm = cartDialog.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        MoreMenuCartProductDialog productDialog = new MoreMenuCartProductDialog();
        productDialog.setCancelable(true);

        Bundle bundle = new Bundle();
        // This local helper hides the field of the same name and is closed right after the receipt
        // is read, so the field's connection stays open for the edit button.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // The receipt is the one whose id is stored under curr_receipt_id in shared preferences.
        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper, EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
        dataSqlHelper.closeDatabase(dataSqlHelper, "cart_receipt_super_seven");
        bundle.putParcelable("MoreMenuCartProductDial_r", receipt);
        bundle.putParcelable("MoreMenuCartProductDial_p", item);
        productDialog.setArguments(bundle);
        productDialog.setIDoneMoreMenuCartProductDialog(new MoreMenuCartProductDialog.IDoneMoreMenuCartProductDialog() {
            @Override
            public void onMoreMenuCartProductDialog(String barcode) {
                // The barcode is ignored; any finish of the dialog just asks the owner to reload
                // the groups.
                callback.onRefreshProductExchangeCartGroup();
            }
        });
        // Shown through the cart dialog's child fragment manager, so the menu dialog belongs to
        // that dialog.
        productDialog.show(ft, "MoreMenuCartProductDial");
    }

    public class ProductExchangeCartGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView ivItem;
        TextView tvName;
        TextView tvBarcode;
        TextView tvPrice;
        TextView tvQty;
        TextView tvUnitMeasure;
        TextView tvTotalExchange;
        Button btnEdit;
        ImageButton btnVoidExchange;
        RecyclerView listView;
        ProductExchangeCartAdapter adapter;

        public ProductExchangeCartGroupViewHolder(View itemView, ProductExchangeCartAdapter.IProductExchangeCart clickListener) {
            super(itemView);

            ivItem = (ImageView) itemView.findViewById(R.id.iv_item);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvBarcode = (TextView) itemView.findViewById(R.id.tv_barcode);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_item_unit_price);
            tvQty = (TextView) itemView.findViewById(R.id.tv_item_unit_qty);
            tvUnitMeasure = (TextView) itemView.findViewById(R.id.tv_item_unit_uma);
            tvTotalExchange = (TextView) itemView.findViewById(R.id.tv_total_exchange);
            btnEdit = (Button) itemView.findViewById(R.id.btn_edit);
            btnVoidExchange = (ImageButton) itemView.findViewById(R.id.btn_void);
            listView = (RecyclerView) itemView.findViewById(R.id.list_view);
            //recycler view
            listView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
            listView.setHasFixedSize(true);
            // Each row gets its own nested adapter, built once per view holder and given new data
            // on each bind; its click listener is the outer adapter, passed in as this.
            adapter = new ProductExchangeCartAdapter(itemView.getContext(), false, clickListener);
            listView.setAdapter(adapter);

            btnEdit.setOnClickListener(this);
            btnVoidExchange.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips clicks on a row that is being removed and so has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            switch (v.getId()){
                case R.id.btn_edit:
                    MdlCartProduct productExchange = listItem.get(getAdapterPosition()).getProductExchange();
                    //the last part of the group id is the item id of the previous sale
                    String[] id = listItem.get(getAdapterPosition()).getGroupId().split("-");
                    MdlCartProduct prevSale = CartProduct_Constant.getCartProductOnItemId(dataSqlHelper, Integer.parseInt(id[id.length - 1]));
                    // A previous sale measured by weight goes straight to edit; a counted one with
                    // more than one unit gets a menu to exchange the item or change the quantity;
                    // a single unit goes straight to edit.
                    if(Constant_Sales.isWeight(prevSale)) {
                        callback.onEditProductExchangeCartGroup(listItem.get(getAdapterPosition()));
                    }
                    else {
                        if (prevSale.getQuantity() > 1) {
                            PopupMenu popupMenu = new PopupMenu(itemView.getContext(), v);
                            popupMenu.inflate(R.menu.menu_edit_exchange_item);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_exchange_item:
                                            // The position is checked again because the menu
                                            // choice comes later, when the list may have changed.
                                            if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                            callback.onEditProductExchangeCartGroup(listItem.get(getAdapterPosition()));
                                            return true;
                                        case R.id.action_quantity:
                                            // Uses the previous-sale item read when the menu was
                                            // opened, not the exchanged product.
                                            callback.onEditQuantityProductExchangeCartGroup(prevSale);
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            popupMenu.show();
                        } else {
                            callback.onEditProductExchangeCartGroup(listItem.get(getAdapterPosition()));
                        }
                    }
                    break;
                case R.id.btn_void:
                    // Hands the whole group to the owner for voiding; nothing changes in this
                    // adapter.
                    callback.onVoidProductExchangeCartGroup(listItem.get(getAdapterPosition()));
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that owns the exchange cart, which does the actual edit, quantity
     * change, void and reload.
     */
    public interface IProductExchangeCartGroup{
        void onEditProductExchangeCartGroup(MdlExchangeItemGroup item);
        void onEditQuantityProductExchangeCartGroup(MdlCartProduct item);
        void onVoidProductExchangeCartGroup(MdlExchangeItemGroup item);
        void onRefreshProductExchangeCartGroup();
    }
}
