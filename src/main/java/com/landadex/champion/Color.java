/*
 * Card colours, where BLACK and RED each stand in for their two suits when counting matches in a
 * hand.
 */
package com.landadex.champion;

import com.landadex.champion.ingame.Hand;

public enum Color {

	CLUB, HEART, SPADE, DIAMOND, BLACK, RED;

	/**
	 * Enum constants are single shared instances, so this mutable count is shared app-wide.
	 */
	public int count = 0;

	public int getAvailableHandCounters(Hand hand) {

		int total = 0;

		for (CardSprite s : hand.sprites) {

			if (s.card.mColor == this) {
				total += 1;
			} else if (s.card.mColor == BLACK && (this == SPADE || this == CLUB)) {
				total += 1;
			} else if (s.card.mColor == RED && (this == DIAMOND || this == HEART)) {
				total += 1;
			}

		}

		return total;

	}

}
