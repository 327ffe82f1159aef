/*
 * Defines each card of a 52-card deck plus two jokers as an enum constant, along with a NONE
 * placeholder. Each constant holds its suit, its value and a starting coordinate pair. Switches on
 * the value derive score-like numbers: getMissileWeight, getOrder and getWeight, with the ace of
 * spades scored apart. Texture offsets come from the Value and Color ordinals times the fixed card
 * size. Each constant also carries mutable position and state fields, and isCutter reads the
 * static LandadexScreen.cutter, so that must be set before it is called.
 */
package com.zendeto.landadex;

public enum Card {
	/**
	 * Its colour and value are null, so switching on its value or calling ordinal() on it throws
	 * NullPointerException.
	 */
	NONE(null, null, 0,0),
	
	/////JOKERS/////////////////////////
	BLACK_JOKER(Color.BLACK, Value.JOKER,1171,3),
	RED_JOKER(Color.RED, Value.JOKER,1171,125),
	
	/////CLUBS/////////////////////////
	CLUB_ACE(Color.CLUB, Value.ACE,2,3),
	CLUB_TWO(Color.CLUB, Value.TWO,92,3),
	CLUB_THREE(Color.CLUB, Value.THREE,182,3),
	CLUB_FOUR(Color.CLUB, Value.FOUR,272,3),
	CLUB_FIVE(Color.CLUB, Value.FIVE,361,3),
	CLUB_SIX(Color.CLUB, Value.SIX,451,3),
	CLUB_SEVEN(Color.CLUB, Value.SEVEN,541,3),
	CLUB_EIGHT(Color.CLUB, Value.EIGHT,631,3),
	CLUB_NINE(Color.CLUB, Value.NINE,721,3),
	CLUB_TEN(Color.CLUB, Value.TEN,811,3),
	CLUB_JACK(Color.CLUB, Value.JACK,900,3),
	CLUB_QUEEN(Color.CLUB, Value.QUEEN,990,3),
	CLUB_KING(Color.CLUB, Value.KING,1080,3),
	
	/////DIAMONDS/////////////////////////
	DIAMOND_ACE(Color.DIAMOND, Value.ACE,2,368),
	DIAMOND_TWO(Color.DIAMOND, Value.TWO,92,368),
	DIAMOND_THREE(Color.DIAMOND, Value.THREE,182,368),
	DIAMOND_FOUR(Color.DIAMOND, Value.FOUR,272,368),
	DIAMOND_FIVE(Color.DIAMOND, Value.FIVE,361,368),
	DIAMOND_SIX(Color.DIAMOND, Value.SIX,451,368),
	DIAMOND_SEVEN(Color.DIAMOND, Value.SEVEN,541,368),
	DIAMOND_EIGHT(Color.DIAMOND, Value.EIGHT,631,368),
	DIAMOND_NINE(Color.DIAMOND, Value.NINE,721,368),
	DIAMOND_TEN(Color.DIAMOND, Value.TEN,811,368),
	DIAMOND_JACK(Color.DIAMOND, Value.JACK,900,368),
	DIAMOND_QUEEN(Color.DIAMOND, Value.QUEEN,990,368),
	DIAMOND_KING(Color.DIAMOND, Value.KING,1080,368),
	
	/////HEARTS/////////////////////////
	HEART_ACE(Color.HEART, Value.ACE,2,125),
	HEART_TWO(Color.HEART, Value.TWO,92,125),
	HEART_THREE(Color.HEART, Value.THREE,182,125),
	HEART_FOUR(Color.HEART, Value.FOUR,272,125),
	HEART_FIVE(Color.HEART, Value.FIVE,361,125),
	HEART_SIX(Color.HEART, Value.SIX,451,125),
	HEART_SEVEN(Color.HEART, Value.SEVEN,541,125),
	HEART_EIGHT(Color.HEART, Value.EIGHT,631,125),
	HEART_NINE(Color.HEART, Value.NINE,721,125),
	HEART_TEN(Color.HEART, Value.TEN,811,125),
	HEART_JACK(Color.HEART, Value.JACK,900,125),
	HEART_QUEEN(Color.HEART, Value.QUEEN,990,125),
	HEART_KING(Color.HEART, Value.KING,1080,125),
	
	/////SPADES/////////////////////////
	SPADE_ACE(Color.SPADE, Value.ACE,2,247),
	SPADE_TWO(Color.SPADE, Value.TWO,92,246),
	SPADE_THREE(Color.SPADE, Value.THREE,182,247),
	SPADE_FOUR(Color.SPADE, Value.FOUR,272,247),
	SPADE_FIVE(Color.SPADE, Value.FIVE,361,247),
	SPADE_SIX(Color.SPADE, Value.SIX,451,247),
	SPADE_SEVEN(Color.SPADE, Value.SEVEN,541,247),
	SPADE_EIGHT(Color.SPADE, Value.EIGHT,631,247),
	SPADE_NINE(Color.SPADE, Value.NINE,721,247),
	SPADE_TEN(Color.SPADE, Value.TEN,811,247),
	SPADE_JACK(Color.SPADE, Value.JACK,900,247),
	SPADE_QUEEN(Color.SPADE, Value.QUEEN,990,247),
	SPADE_KING(Color.SPADE, Value.KING,1080,247) ;

	
	
    /**
     * Enum constants are single shared instances, so these fields hold one state per card for the
     * whole process; the constructor seeds x and y.
     */
    public int x = 0;
    public int y = 0;
    
    /**
     * CardSprite lets a card be played only while this is true, and clears it just before playing
     * the card.
     */
    public boolean draggable = true;    
    public boolean show = true;
    /**
     * When true, touching the card's sprite spreads the table cards instead of trying a play.
     */
    public boolean isOnTable = false;
    
	public final Color mColor;
	public final Value mValue;
	
	Card (Color color, Value value, int tx, int ty) {
		mColor = color; 
		mValue = value;
		x= tx;
		y = ty;
	}
	

	public int getMissileWeight()
	{
		// Only TWO, THREE and JOKER score here; every other value returns 0.
		int weight = 0;
		switch(mValue){
		case TWO:
			weight=2;
			break;
		case THREE:
			weight=3;
			break;
		case JOKER:
			weight=5;
			break;
		}
		return weight;
	}
	
	public int getOrder()
	{
		// Values without a case keep 0; among the listed ones, JOKER ranks highest at 14, then ACE
		// at 13, and EIGHT is lowest at 1.
		int order = 0;
		switch(mValue){
		case ACE:
			order=13;//13
			break;
		case TWO:
			order=11;//11
			break;
		case THREE:
			order=12;//12
			break;
		case FOUR:
			order=10;//10
			break;
		case FIVE:
			order=9;//9
			break;
		case SIX:
			order=8;//8
			break;
		case SEVEN:
			order=7;//7
			break;
		case EIGHT:
			order=1;//1
			break;
		case NINE:
			order=6;//6
			break;
		case TEN:
			order=5;//5
			break;
		case QUEEN:
			order=3;//3
			break;
		case KING:
			order=4;//4
			break;
		case JOKER:
			order=14;//14
			break;		
			
		}
		
		return order;
	}
	public static final int CARD_WIDTH = 80;
	public static final int CARD_HEIGHT = 110;	
	
	public int getTexturePositionX()
	{		  
		// The column comes from the value ordinal, e.g. ordinal 3 gives 3 * 80 = 240.
		return  mValue.ordinal() * CARD_WIDTH;
	}
	public int getTexturePositionY()
	{
		// Jokers have colour BLACK (ordinal 4) or RED (ordinal 5), so subtracting 2 puts them on
		// rows 2 and 3: BLACK_JOKER at 2 * 110 = 220 and RED_JOKER at 330, the same rows as SPADE
		// and DIAMOND.
		int offset = mValue == Value.JOKER ? mColor.ordinal() - 2 : mColor.ordinal();
		return  offset * CARD_HEIGHT;
	}
	public int getWeight()
	{
		int weight = 0;
		switch(mValue){
		case ACE:
			// The ace of spades scores 60 and the other aces 15; jokers score 50, and TWO and
			// THREE score 20 and 30.
			weight= mColor == Color.SPADE ? 60 :  15;
			break;
		case TWO:
			weight=20;
			break;
		case THREE:
			weight=30;
			break;
		case FOUR:
			weight=4;
			break;
		case FIVE:
			weight=5;
			break;
		case SIX:
			weight=6;
			break;
		case SEVEN:
			weight=7;
			break;
		case EIGHT:
			weight=8;
			break;
		case NINE:
			weight=9;
			break;
		case TEN:
			weight=10;
			break;
		case JACK:
			weight=11;
			break;
		case QUEEN:
			weight=12;
			break;
		case KING:
			weight=13;
			break;
		case JOKER:
			weight=50;
			break;
		}
		return weight;
		
	}
	
	/**
	 * This is true only for a seven of the same suit as the current cutter card. It throws if
	 * LandadexScreen.cutter or its card is not set yet.
	 */
	public boolean isCutter()
	{
		return mValue==Value.SEVEN && LandadexScreen.cutter.card.mColor.equals(mColor);
	}
	
	public boolean isValidCutter()
	{
		// True for every value except ace, two, three, seven and joker.
		return mValue!=Value.ACE && mValue!=Value.SEVEN && mValue!= Value.TWO && mValue!=Value.JOKER && mValue!=Value.THREE;
	}
}
