/*
 * Holder for a player record, with public mutable fields and a no-argument constructor.
 */
package com.zendeto.landadex;

public class Player {
    public int id, rank, version, games, amount;
    public String nickname;

    public Player() {
    }
}
