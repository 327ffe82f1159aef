/*
 * Enum of four pending-action values, from NONE to SEND_MONEY.
 */
package com.zendeto.landadex;

public enum PendingAction {
    NONE,
    PHONE_CHANGE,
    PHONE_CHANGE_REDIRECT,
    SEND_MONEY,
}
