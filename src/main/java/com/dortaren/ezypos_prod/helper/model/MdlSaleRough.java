/*
 * Holds four double amounts for a sale: service change, SST, rounding adjustment and net total.
 * Each is set and read on its own, and no member derives one from another, so callers must keep
 * them consistent.
 */
package com.dortaren.ezypos_prod.helper.model;

public class MdlSaleRough {

  private double serviceChangeAmt;
  private double sstAmt;
  private double roundingAdjAmt;
  private double netTtl;

  public double getServiceChangeAmt() {
    return serviceChangeAmt;
  }

  public void setServiceChangeAmt(double serviceChangeAmt) {
    this.serviceChangeAmt = serviceChangeAmt;
  }

  public double getSstAmt() {
    return sstAmt;
  }

  public void setSstAmt(double sstAmt) {
    this.sstAmt = sstAmt;
  }

  public double getRoundingAdjAmt() {
    return roundingAdjAmt;
  }

  public void setRoundingAdjAmt(double roundingAdjAmt) {
    this.roundingAdjAmt = roundingAdjAmt;
  }

  public double getNetTtl() {
    return netTtl;
  }

  public void setNetTtl(double netTtl) {
    this.netTtl = netTtl;
  }
}
