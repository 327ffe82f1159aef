package com.zendeto.landadex;

/**
 * The rank of a card. The order is the column order of fronts.png (Card.getTexturePositionX).
 */
public enum Value {
    /**
     * Reordering these moves ranks to other columns of fronts.png.
     */
    ACE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING, JOKER
}
