/*
 * Callback contract for close report requests: one method receives a parsed report, and the other
 * takes a closing number to retry.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper;

import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;

public interface IPOSTCloseReport {
    void onCloseReport(MdlDataCloseReport new_close_report);
    void onRetry(int closingNo);
}
