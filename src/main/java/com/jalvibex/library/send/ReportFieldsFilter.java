/*
 * Two app hooks, one before and one after a report is created, each answering through the given
 * listener instead of a return value.
 */
package com.jalvibex.library.send;

/**
 * Lets the app fill or change a report's fields. Each method must lead to exactly one
 * listener.onChanged call, from any thread; the report screen, or the send, waits for it.
 */
public interface ReportFieldsFilter {
    void addFieldsBeforeReportCreated(ReportFields reportFields, OnChangeReportFieldsListener listener);

    void changeFieldsAfterReportCreated(ReportFields reportFields, OnChangeReportFieldsListener listener);
}
