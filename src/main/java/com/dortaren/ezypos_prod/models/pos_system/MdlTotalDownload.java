/*
 * Holds three integer totals for pages, prices and promotions, set and read through plain
 * accessors. With no explicit constructor, each total starts at 0 until its setter runs, and
 * toString prints all three on one line.
 */
package com.dortaren.ezypos_prod.models.pos_system;

public class MdlTotalDownload {

    private int total_page;
    private int total_price;
    private int total_promotion;

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public int getTotal_price() {
        return total_price;
    }

    public void setTotal_price(int total_price) {
        this.total_price = total_price;
    }

    public int getTotal_promotion() {
        return total_promotion;
    }

    public void setTotal_promotion(int total_promotion) {
        this.total_promotion = total_promotion;
    }

    @Override
    public String toString() {
        return "MdlTotalDownload{" +
                "total_page=" + total_page +
                ", total_price=" + total_price +
                ", total_promotion=" + total_promotion +
                '}';
    }
}
