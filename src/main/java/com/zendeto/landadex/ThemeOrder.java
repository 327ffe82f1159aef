/*
 * Sort modes for the themes tabs, passed as strings and parsed back by name.
 */
package com.zendeto.landadex;

public enum ThemeOrder {
    LATEST,
    MYTHEMES,
    TOP
}
