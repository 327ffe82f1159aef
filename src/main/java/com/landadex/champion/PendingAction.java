/*
 * Deferred user actions; onResumeGame resets the current one to NONE.
 */
package com.landadex.champion;

public enum  PendingAction {
    NONE,
    PHONE_CHANGE,
    PHONE_CHANGE_REDIRECT,
    SEND_MONEY
}
