/*
 * Callback through which a ReportFieldsFilter hands back the fields it settled on.
 */
package com.jalvibex.library.send;

public interface OnChangeReportFieldsListener {
    void onChanged(ReportFields reportFields);
}
