/*
 * Two constants telling the local player's turn from the remote player's.
 */
package com.zendeto.landadex;

public enum Turn
{
    MYTURN,
    REMOTEPLAYER
}
