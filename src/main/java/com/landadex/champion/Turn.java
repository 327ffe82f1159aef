/*
 * Marks whether the local player or the remote player moves next.
 */
package com.landadex.champion;

public enum Turn {
  MYTURN,
  REMOTEPLAYER
}
