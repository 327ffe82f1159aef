/*
 * Sort or filter choice for a themes tab: newest, owned, or most popular.
 */
package com.landadex.champion;

public enum ThemeOrder {
  LATEST,
  MYTHEMES,
  TOP
}
