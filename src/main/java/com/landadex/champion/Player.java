/*
 * Mutable data holder for one player's fields, with no logic.
 */
package com.landadex.champion;

public class Player {
    public int id;
    public String nickname;
    public int rank;
    public int amount;
    public int games;
    public int version;
}
