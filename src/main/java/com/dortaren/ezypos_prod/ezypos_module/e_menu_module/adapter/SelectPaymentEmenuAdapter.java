/*
 * RecyclerView adapter scaffold for payment choices in the e-menu flow. getItemCount reports zero
 * rows, so RecyclerView never asks it to create or bind a holder, and the nested holder only
 * passes the item view to the base class.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SelectPaymentEmenuAdapter
        extends
        RecyclerView.Adapter<SelectPaymentEmenuAdapter.SelectPaymentEmenuViewHolder> {

    @NonNull
    @Override
    public SelectPaymentEmenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectPaymentEmenuViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Declared as an inner, non-static class, so every holder keeps a reference to its enclosing
     * adapter.
     */
    public class SelectPaymentEmenuViewHolder extends RecyclerView.ViewHolder {
        public SelectPaymentEmenuViewHolder(View itemView) {
            super(itemView);
        }
    }

}
