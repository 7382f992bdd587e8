/*
 * Enumerates three close actions: closing, reprinting the close report, or reprinting a receipt.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper;

public enum EActionOnClose {
    CLOSE,
    RE_PRINT_CLOSE,
    RE_PRINT_RECEIPT
}
