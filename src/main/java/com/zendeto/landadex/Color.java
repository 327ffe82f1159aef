/*
 * Lists the four suits and two joker colours; getAvailableHandCounters counts the hand cards of a
 * suit, counting a black joker for spade or club and a red joker for diamond or heart.
 */
package com.zendeto.landadex;

import com.zendeto.landadex.ingame.Hand;

public enum Color {
	CLUB,HEART,SPADE,DIAMOND,BLACK,RED;

	public int count = 0;

	public int getAvailableHandCounters(Hand hand){
		int counter = 0;
		for(CardSprite c: hand.sprites){
			if(c.card.mColor==this || (c.card.mColor == BLACK && (this == SPADE || this == CLUB)) || (c.card.mColor == RED && (this == DIAMOND || this == HEART))){
				counter++;
			}
		}
		return counter;
	}
}
