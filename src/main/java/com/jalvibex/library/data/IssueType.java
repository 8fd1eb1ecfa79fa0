/*
 * The three kinds of issue a report can be filed as.
 */
package com.jalvibex.library.data;

public enum IssueType {
    Bug, Error, Crash
}
