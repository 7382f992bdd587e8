/*
 * Binds a list of saved Wi-Fi printers into RecyclerView rows showing name, remark and IP, with a
 * checkbox that is checked only for the printer whose id equals selectedIdPrinter. No rows appear
 * until the owner calls setListItem, since the count is zero while the list is null. Tapping a row
 * hands its model to IClickWifiPrinterConfig. Checking a box stores that printer's id in shared
 * preferences under "wifi_printer" and redraws all rows. Confirming the delete dialog removes the
 * printer from the database and asks the owner, through onRefreshList, to reload the list.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import java.util.List;

public class WifiPrinterConfigAdapter extends RecyclerView.Adapter<WifiPrinterConfigAdapter.WifiPrinterConfigViewHolder> {

    private Context context;
    private List<MdlPrinterWifi> listItem;
    private IClickWifiPrinterConfig clickListener;
    /**
     * Id of the printer drawn as checked; set by the constructor or setListItem and replaced when
     * the user checks another row.
     */
    private int selectedIdPrinter;

    public WifiPrinterConfigAdapter(Context context, IClickWifiPrinterConfig clickListener, int selectedIdPrinter) {
        this.context = context;
        this.clickListener = clickListener;
        this.selectedIdPrinter = selectedIdPrinter;
    }

    @NonNull
    @Override
    public WifiPrinterConfigViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new WifiPrinterConfigViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_wifi_picker_printer, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WifiPrinterConfigViewHolder wifiPrinterConfigViewHolder, int i) {
        MdlPrinterWifi printerWifi = listItem.get(i);
        wifiPrinterConfigViewHolder.tvName.setText(printerWifi.getName());
        wifiPrinterConfigViewHolder.tvRemark.setText(printerWifi.getRemark());
        wifiPrinterConfigViewHolder.tvAddressIp.setText(printerWifi.getDeviceIp());
        // setChecked runs on every bind, so a recycled holder is reset and a stale check does not
        // carry over to another printer.
        wifiPrinterConfigViewHolder.chkPick.setChecked(printerWifi.getId() == selectedIdPrinter);
    }

    @Override
    public int getItemCount() {
        // Guards the window between construction and the first setListItem call, when listItem is
        // still null.
        return listItem != null ? listItem.size() : 0;
    }


    public class WifiPrinterConfigViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private static final String TAG = "WifiPrinterConfigViewHo";

        TextView tvName, tvRemark, tvAddressIp;
        ImageButton btnDelete;
        CheckBox chkPick;

        public WifiPrinterConfigViewHolder(View itemView) {
            super(itemView);

            SharedPreferences pref = EzyPosApplication.getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();

            tvName = itemView.findViewById(R.id.tv_name);
            tvRemark = itemView.findViewById(R.id.tv_remark);
            tvAddressIp = itemView.findViewById(R.id.tv_address_ip);
            btnDelete = itemView.findViewById(R.id.btn_delete);
            btnDelete.setOnClickListener(this);

            chkPick = itemView.findViewById(R.id.chk_pick);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder may have no adapter position when tapped; returning on
                    // NO_POSITION keeps listItem.get from being called with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickListener.onClickWifiPrinterConfig(listItem.get(getAdapterPosition()));
                }
            });

            chkPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (v instanceof CheckBox) {
                        boolean isCheck = ((CheckBox) v).isChecked();
                        // Unchecking the row whose local flag is set is undone, so the current
                        // choice cannot be cleared by tapping it again; the selection only moves
                        // by checking another row.
                        if (!isCheck && listItem.get(getAdapterPosition()).isCheckForLocal()) {
                            ((CheckBox) v).setChecked(true);
                            return;
                        }

                        // For a newly checked row the id is saved first. Only when commit()
                        // reports success are all local flags cleared, this row's flag set and
                        // every row rebound, and that rebind draws the checks from the new
                        // selectedIdPrinter.
                        if (isCheck && !listItem.get(getAdapterPosition()).isCheckForLocal()) {
                            selectedIdPrinter = listItem.get(getAdapterPosition()).getId();

                            SharedPreferences pref = EzyPosApplication.getSharedPreferences();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt("wifi_printer", selectedIdPrinter);
                            if (editor.commit()) {
                                editor.apply();
                                for (int i = 0; i < listItem.size(); i++) {
                                    listItem.get(i).setCheckForLocal(false);
                                }
                                listItem.get(getAdapterPosition()).setCheckForLocal(true);
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_delete:
                    AlertDialog.Builder ABuilder = new AlertDialog.Builder(context);
                    final AlertDialog alert = ABuilder.create();
                    alert.setTitle("Note");
                    alert.setMessage("Delete this wifi printer?");
                    alert.setCancelable(true);
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can be confirmed after the row has left the list, in
                            // which case nothing is deleted.
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                            // A helper is opened for this delete and closed right after. The
                            // adapter's own list is not changed here, so the owner's onRefreshList
                            // must supply fresh data.
                            PrinterWifi_Constant.deletePrinterOnId(dataSqlHelper, listItem.get(getAdapterPosition()).getId());
                            dataSqlHelper.closeDatabase(dataSqlHelper, WifiPrinterConfigViewHolder.TAG);
                            clickListener.onRefreshList();
                            alert.dismiss();
                        }
                    });

                    alert.setButton2("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alert.dismiss();
                        }
                    });

                    alert.show();

                    break;
            }
        }


    }

    public void setListItem(List<MdlPrinterWifi> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    /**
     * Used when the data and the checked id change together, so a single notifyDataSetChanged
     * redraws the rows against the new id.
     */
    public void setListItem(List<MdlPrinterWifi> listItem, int selectedIdPrinter){
        this.selectedIdPrinter = selectedIdPrinter;
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    public interface IClickWifiPrinterConfig {
        void onClickWifiPrinterConfig(MdlPrinterWifi printerWifi);

        void onRefreshList();
    }

}
