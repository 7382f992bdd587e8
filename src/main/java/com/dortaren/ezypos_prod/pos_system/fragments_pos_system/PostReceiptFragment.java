/*
 * Lists the cart lines of one receipt. When the cart adapter reports a delete, the line is removed
 * from local SQLite storage and the host is asked to refresh its pager with the value 2.
 * setListView posts to the main thread and passes the receipt and lines to the PostCartAdapter
 * field only if that field is non-null when the post runs. The host must be set with
 * setIActionMainPost before any delete arrives.
 */
package com.dortaren.ezypos_prod.pos_system.fragments_pos_system;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.adapter.PostCartAdapter;
import com.dortaren.ezypos_prod.pos_system.helper.IActionMainPost;
import com.dortaren.ezypos_prod.pos_system.helper.IOptionPostCart;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.List;

public class PostReceiptFragment extends Fragment implements IOptionPostCart {
    public static final String TAG = "PostReceiptFragment";
    public Context context;
    private DownloadedDataSqlHelper downloadedDataSqlHelper;
    private PostCartAdapter postCartAdapter;
    private IActionMainPost iActionMainPost;
    private RecyclerView listView;

    public void setIActionMainPost(IActionMainPost iActionMainPost) {
        this.iActionMainPost = iActionMainPost;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_post_receipt, container, false);
        context = v.getContext();
        // A new SQLite helper is created for each view creation, from the view's context.
        downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);

        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setHasFixedSize(true);
        listView.setAdapter(postCartAdapter);

        return v;
    }

    @Override
    public void onDeleteItem(MdlCartReceipt mdlCartReceipt, MdlCartProduct cartProduct) {
        // The record is deleted before the pager refresh, so the refresh reads the cart without
        // the removed line.
        downloadedDataSqlHelper.deleteCartRecordOnProduct(mdlCartReceipt, cartProduct);
        iActionMainPost.onRefreshPager(2);
    }

    public void setListView(MdlCartReceipt mdlCartReceipt, List<MdlCartProduct> listCart) {
        // Posting to the main looper lets callers on any thread use this. The adapter update runs
        // later, not before this method returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (postCartAdapter != null) {
                postCartAdapter.setListItem(mdlCartReceipt, listCart);
            }
        });

    }

}
