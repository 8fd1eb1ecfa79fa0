/*
 * Immutable holder of a report's summary, description, labels and severity. Filters receive one
 * and answer with a new instance through the listener, since no field can be changed after
 * construction.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.IssueSeverity;

import java.util.ArrayList;

/**
 * The fields a ReportFieldsFilter sees and hands back. A filter changes them by passing a new
 * instance to OnChangeReportFieldsListener.onChanged; a null text or label list keeps the old value.
 */
public class ReportFields {
    private final String mSummary;
    private final String mDescription;
    private final ArrayList<String> mLabels;
    private final IssueSeverity mSeverity;

    public ReportFields(String summary, String description, ArrayList<String> labels, IssueSeverity severity) {
        mSummary = summary;
        mDescription = description;
        // The list is kept and later returned as the same object, so anyone holding it can still
        // change its contents.
        mLabels = labels;
        mSeverity = severity;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getDescription() {
        return mDescription;
    }

    public ArrayList<String> getLabels() {
        return mLabels;
    }

    public IssueSeverity getSeverity() {
        return mSeverity;
    }
}
