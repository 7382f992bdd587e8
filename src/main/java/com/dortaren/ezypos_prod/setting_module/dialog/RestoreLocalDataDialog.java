/*
 * Shows the progress of restoring local data in a dialog. onCreateView seeds the list with
 * receipts, products and close report rows, and onResume sizes the window and starts a
 * GETRestoreLocalData request with this dialog as its listener. The request reports back through
 * the IRestoreLocalData callbacks, and each callback that changes a view posts its work to the
 * main looper, where the adapter finds the row by name and rebinds it. onRestorePageDone closes
 * the dialog and shows a success toast.
 */
package com.dortaren.ezypos_prod.setting_module.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.MdlRestoreInfo;
import com.dortaren.ezypos_prod.request.GETRestoreLocalData;
import com.dortaren.ezypos_prod.setting_module.adapter.RestoreLocalDataAdapter;

import java.util.ArrayList;
import java.util.List;

public class RestoreLocalDataDialog extends DialogFragment implements GETRestoreLocalData.IRestoreLocalData {
    public static final String TAG = "RestoreLocalDataDialog";
    private Context context;
    LinearLayout llLoading;
    TextView tvMessage;

    RestoreLocalDataAdapter restoreLocalDataAdapter;
    /**
     * Lives on the fragment instance, so a newly created instance of this dialog starts as false
     * and may begin a restore again.
     */
    private boolean restoreStarted;

    @Override
    public void onResume() {
        super.onResume();
        // Both checks come before any window change, because a DialogFragment used as a plain
        // fragment has no dialog, and a dialog may not have a window yet.
        if(getDialog() == null){
            return;
        }
        if(getDialog().getWindow() == null){
            return;
        }

        // Full screen width, height fitted to the content, centred on screen.
        WindowManager.LayoutParams params  = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);

        // Lets the window shrink when the soft keyboard opens instead of being covered by it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The restore starts only on the first resume, so returning to the dialog does not begin it again.
        if (!restoreStarted) {
            restoreStarted = true;
            new GETRestoreLocalData().requestComplete(context, this);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.dialog_restore_local_data, container, false);

        // Captured here because onCreateView runs before onResume, which hands this context to the
        // restore request.
        context = v.getContext();
        tvMessage = v.findViewById(R.id.tv_message);
        tvMessage.setText(getString(R.string.lbl_extracting_data));
        llLoading = v.findViewById(R.id.ll_loading);
        llLoading.setVisibility(View.VISIBLE);

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        List<MdlRestoreInfo> listRestoreData = new ArrayList<>();
        listRestoreData.add(new MdlRestoreInfo("receipts", 0));
        listRestoreData.add(new MdlRestoreInfo("products", 0));
        // Names must match the ones the restore callbacks send, because the adapter matches rows
        // by exact, case-sensitive name; this row gets -1 where the other two get 0.
        listRestoreData.add(new MdlRestoreInfo("close report", -1));
        listView.setAdapter(
                restoreLocalDataAdapter = new RestoreLocalDataAdapter(v.getContext(), listRestoreData)
        );

        return  v;
    }

    @Override
    public void onRestoreUpdateCurrentProcess(String processName) {
        // A Handler on the main looper moves the update onto the UI thread, whichever thread the
        // callback arrives on, since views may only be touched there.
        new Handler(Looper.getMainLooper()).post(() -> {
            tvMessage.setText(processName);
            // Empty text hides the loading row; any other text shows it along with that text.
            llLoading.setVisibility(processName.length() > 0 ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onRestorePageDone() {
        // Unlike plain dismiss, this does not throw when the host has already saved its state, for
        // example after the app went to the background during the restore.
        dismissAllowingStateLoss();
        Toast.makeText(context, getString(R.string.lbl_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExtractSizeListRestoreLocalData(List<MdlRestoreInfo> list) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Applies every reported row inside one posted task, so all of them change in the same
            // UI pass.
            for (MdlRestoreInfo restoreInfo : list)
                restoreLocalDataAdapter.updateItem(restoreInfo);
        });
    }

    @Override
    public void onExtractSizeRestoreLocalData(MdlRestoreInfo mdlRestoreInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            restoreLocalDataAdapter.updateItem(mdlRestoreInfo);
        });
    }

    @Override
    public void onUpdateRestore(String name, int progress) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The name picks the row and only its progress changes; its max stays as the last
            // updateItem left it.
            restoreLocalDataAdapter.updateProgress(name, progress);
        });
    }

}
