package com.zendeto.landadex.ingame;

import com.zendeto.landadex.Card;
import com.zendeto.landadex.CardSprite;
import com.zendeto.landadex.Color;
import com.zendeto.landadex.CommonGameFunctions;
import com.zendeto.landadex.Constants;
import com.zendeto.landadex.GameScenario;
import com.zendeto.landadex.LandadexScreen;
import com.zendeto.landadex.ResourceManager;
import com.zendeto.landadex.TableSprite;
import com.zendeto.landadex.Utils;
import com.zendeto.landadex.Value;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.andengine.entity.modifier.MoveXModifier;

/**
 * Base hand of sprites shared by the local and remote players. Holds missile, ask, play and top-up
 * state that the game flow reads and clears.
 */
public abstract class Hand {
	public ArrayList<CardSprite> sprites;
	/** Set this for "accumulating" pick cards to be flushed out */
	public int pendingMissiles = 0;
	/** Set true before calling showAskers */
	public boolean hasPendingAsk = false;
	public boolean hasPendingPlay = false;
	public boolean hasPendingTopUp = false;
	public boolean showCards = false;
	public int y = 0; // y-position of this hand
	public boolean isLocal = false;
	public float scale = 1.0f;

	public int cuttingThreshold;

	public Hand() {
		sprites = new ArrayList<>();
		// Cutter plays are allowed only while the hand count is at or below this threshold, read
		// once from prefs when the hand is made.
		cuttingThreshold = Prefs.getInt("cutting_threshold", Constants.CUTTING_THRESHOLD_DEFAULT.intValue());
	}

	public void checkGameStatus(Card card) {
		// Remove buttons and counters from the scene before showing the game over
		LandadexScreen.scene.removeEntity(GameFunctions.redCounterSprite);
		LandadexScreen.scene.removeEntity(GameFunctions.yellowCounterSprite);
		LandadexScreen.scene.removeEntity(GameFunctions.greenCounterSprite);
		LandadexScreen.scene.removeEntity(GameFunctions.grayCounterSprite);
		LandadexScreen.scene.removeEntity(CommonGameFunctions.chatButton);
		LandadexScreen.scene.removeEntity(GameFunctions.countdownText);

		LandadexScreen.scene.removeAdView();
		GameFunctions.countdownTimer.cancel();

		final Timer revealTimer = new Timer();
		revealTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Passes whether this hand still holds cards: after a cut the remote hand's cards
				// are revealed in place, and when a hand was emptied they are thrown onto the table.
				GameFunctions.remoteHand.throwAllCardsOnTable(Hand.this.sprites.size() > 0);
				revealTimer.cancel();
			}
		}, 500);

		// setup the delay and winLoss sound
		boolean isWin = false;
		int delay = 2000;

		// An empty hand means this hand just finished its cards, so the outcome follows whose hand
		// it is. Otherwise the game ended on a cutter and the counts decide.
		if (sprites.size() == 0) {
			isWin = isLocal;
		} else if (card.isCutter()) {
			delay = 3000;
			LandadexScreen.playSound(ResourceManager.cutterSound);
			CommonGameFunctions.showCounts(GameFunctions.localHand, GameFunctions.remoteHand);
			int localScore = GameFunctions.localHand.getCount();
			int remoteScore = GameFunctions.remoteHand.getCount();

			// A tie goes to whoever did not cut: the local player wins only when the remote hand
			// cut.
			if (localScore == remoteScore) {
				isWin = (this instanceof RemoteHand) ? true : false;
			} else if (localScore < remoteScore) {
				isWin = true;
			}

			if (this instanceof LocalHand && isWin) {
				GameFunctions.addGameScenario(GameScenario.CUTTER);
			}
		}

		LandadexScreen.playSound(isWin ? ResourceManager.youWinSound : ResourceManager.youLoseSound);
		final int _delay = delay;
		final boolean _isWin = isWin;
		// The game-over screen waits on a separate thread, so the caller's thread is not blocked
		// while the sounds and counts show.
		Thread t = new Thread(() -> {
            // wait for the standard delay time
            try {
                Thread.sleep(_delay);
                CommonGameFunctions.showGameOver(_isWin, false);
            } catch (Exception e) {
                Utils.logE("Error sleeping game over thread", true);
            }
        });
		t.start();
	}

	/**
	 * Sums card weights and skips cutters, so holding a cutter never raises the count compared
	 * against the cutting threshold.
	 */
	public int count(ArrayList<Card> cards) {
		int count = 0;
		Iterator<Card> it = cards.iterator();
		while (it.hasNext()) {
			Card c = it.next();
			if (!c.isCutter()) {
				count += c.getWeight();
			}
		}
		return count;
	}

	/**
	 * Returns the valid card with the lowest order, or null when none is valid. Ties keep the
	 * earliest card in hand order.
	 */
	public CardSprite getBestCard() {
		CardSprite seed = null;
		hasPendingTopUp = false;

		// standard strategy is to play the smallest card on hand that is valid
		// we also make sure that the card we want to play is valid
		for (int i = 0; i < sprites.size(); i++) {
			CardSprite sprite = sprites.get(i);
			if (isValidMove(sprite.card)) {
				// most importantly the card must be valid
				if (seed == null)
					seed = sprite; // first valid card

				// For the first valid card this compares seed with itself and changes nothing.
				if (sprite.card.getOrder() < seed.card.getOrder()) {
					seed = sprite;
				}
			}
		}
		return seed;
	}

	public Color getBestColor() {
		if (sprites.isEmpty()) {
			return null;
		}
		if (sprites.size() == 1) {
			return sprites.get(0).card.mColor;
		}
		// Falls back to HEART when no color scores above zero.
		Color bestColor = Color.HEART;
		int max = 0;
		ArrayList<Color> colors = new ArrayList<>();
		for (Color c : Color.values()) {
			// Color.count is shared enum state, so it is reset on every call before counting.
			c.count = 0;
			colors.add(c.ordinal(), c);
		}

		// count the colors on your hand
		for (int i = 0; i < sprites.size(); i++) {
			Card card = sprites.get(i).card;
			Color thisColor = colors.get(card.mColor.ordinal());
			if (card.mValue != Value.ACE && card.mValue != Value.TWO && card.mValue != Value.JOKER) {
				thisColor.count += card.getWeight();
			}
			// this lets you count even aces and others
			// with no weight
			thisColor.count += 1;
		}

		for (int i = 0; i < colors.size(); i++) {
			Color c = colors.get(i);
			if (c.count > max) {
				bestColor = c;
				max = c.count;
			}
		}

		// BLACK and RED are joker colors; they are mapped to a concrete suit so the result can be
		// asked for as a table color.
		if (bestColor == Color.BLACK) {
			bestColor = Color.SPADE;
		}
		if (bestColor == Color.RED) {
			bestColor = Color.HEART;
		}

		return bestColor;
	}

	public int getCount() {
		ArrayList<Card> cards = new ArrayList<>();
		for (CardSprite sprite : sprites) {
			cards.add(sprite.card);
		}
		return count(cards);
	}

	public boolean hasCutter() {
		for (CardSprite sprite : sprites) {
			if (sprite.card.isCutter()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasValidMove() {
		return getBestCard() != null;
	}

	public boolean isValidMove(Card mCard) {
		return isValidMove(mCard, LandadexScreen.colorOnTable, LandadexScreen.valueOnTable);
	}

	public void playCard(CardSprite sprite) {
		Card c = sprite.card;

		TableSprite.flashTable = false;

		// remove the card from the hand
		remove(sprite);

		if (c.mValue != Value.ACE && LandadexScreen.askersShowing) {
			CommonGameFunctions.hideAskers();
		}

		// A face-down card cannot just be revealed in place. A new face-up sprite replaces it at
		// the same position, and the old one is detached.
		if (!c.show) {
			c.show = true;
			CardSprite s = CommonGameFunctions.getCardSprite(c, sprite.getX(), sprite.getY());
			s.setVisible(true);
			s.attach();
			sprite.remove();
			sprite = s;
		}

		c.isOnTable = true;
		CommonGameFunctions.cardsOnTable.add(sprite);
		sprite.setScale(1.f);

		sprite.animate(Constants.TABLE_X, Constants.TABLE_Y, (int) (Math.random() * 360), scale, 0.5f, 20);

		// Raising highestZ puts the newest table card above all earlier ones; sortChildren then
		// applies the order.
		sprite.setZIndex(++LandadexScreen.scene.highestZ);

		LandadexScreen.playSound(ResourceManager.cardOnTableSound);

		try {
			LandadexScreen.scene.sortChildren();
		} catch (Exception e) {
			Utils.logE("Error sorting children");
		}

		// The game also ends on any cutter, even with cards left, and checkGameStatus then settles
		// it by counts.
		if (sprites.size() == 0 || c.isCutter()) {
			LandadexScreen.gameOver = true;
			checkGameStatus(c);
		} else {
			if (sprites.size() <= 2) {
				GameFunctions.addGameScenario(GameScenario.WARNING_OR_CARD);
			}
		}
	}

	public void remove(CardSprite sprite) {
		sprites.remove(sprite);
		float animDuration = 0.5f;
		reorganizeCards(animDuration);
	}

	/**
	 * Up to 7 cards sit centered at full spacing. More cards overlap, so the row never grows wider
	 * than 7 card slots.
	 */
	public void reorganizeCards(float duration) {
		float scale = this.scale, deltaX;
		float spacing = 1f * scale;
		float x = 150f / scale;
		float scaledCardWidth = scale * Card.CARD_WIDTH + spacing; // card width plus spacing
		float totalWidth = 7 * scaledCardWidth;
		int numSprites = sprites.size();

		if (numSprites <= 7) {
			// this we do for up to 7 cards on the hand
			// spread them out equally across the defined width
			x = x + (totalWidth - numSprites * scaledCardWidth) / 2;
			deltaX = scaledCardWidth;
		} else {
			// overlap the cards so that they all fit within the total width
			deltaX = (totalWidth - spacing * numSprites) / numSprites;
		}

		for (int i = 0; i < numSprites; i++) {
			CardSprite sprite = sprites.get(i);
			sprite.setVisible(true);
			sprite.setZIndex(i); // without this the cards don't overlap
			sprite.animate(x, y, 0, this.scale, duration, 0);
			// initialX and initialY record the resting slot of each card.
			sprite.initialX = x;
			sprite.initialY = y;
			x += deltaX;
		}
	}

	public void take(Card mCard, boolean reorg) {
		// Only the local hand's cards are dealt face up.
		mCard.show = isLocal;
		CardSprite sprite = CommonGameFunctions.getCardSprite(mCard, 720f, 240);
		sprite.setVisible(false);
		this.sprites.add(sprite);
		sprite.attach();

		if (reorg) {
			this.reorganizeCards(0.5f);
		}
	}

	public void throwAllCardsOnTable(boolean revealInPlace) {
		// When revealing is turned off, the remaining cards stay hidden and the package is not
		// moved.
		boolean revealOnDisconnect = Prefs.getBoolean("reveal_cards_enabled", true);
		if (!revealOnDisconnect) {
			return;
		}

		MoveXModifier m = new MoveXModifier(0.5f, CommonGameFunctions.gamePackage.getX(), -200);
		CommonGameFunctions.gamePackage.registerEntityModifier(m);
		int delay = 100;

		for (CardSprite sprite : sprites) {
			Card c = sprite.card;

			if (!c.show) {
				c.show = true;
				CardSprite s = CommonGameFunctions.getCardSprite(c, sprite.getX(), sprite.getY());
				s.setVisible(true);
				s.attach();
				sprite.remove();
				sprite = s;
			}
			sprite.animate(100f, 240f, 360 * (float) Math.random(), 1.0f, 0.5f, 50);
			try {
				// Sleeps on the calling thread between cards, so this should not run on a thread
				// that must stay responsive.
				Thread.sleep(delay);
			} catch (Exception e) {
			}
		}
	}

	public void updateCardSize(float scale, int offsetY) {
		// offsetY is added to y, so repeated calls add up rather than setting y.
		y += offsetY;
		this.scale = scale;
		this.reorganizeCards(0.5f);
	}

	public boolean isValidMove(Card mCard, Color mColor, Value mValue) {
		// With no color and no value set on the table, any card may be played, except a cutter
		// over the threshold.
		if (mColor == null && mValue == null) {
			if (mCard.isCutter()) {
				return (getCount() <= cuttingThreshold);
			} else {
				return true;
			}
		}

		// While missiles are pending, only twos, threes, jokers or the ace of spades can answer. A
		// two or three matches only against a table color of BLACK or RED, and any other table
		// color falls through to the general rules.
		if (pendingMissiles != 0) { // hacky way of checking for missiles but
									// okay...
			if ((mCard.mValue == Value.TWO) || (mCard.mValue == Value.THREE) || (mCard.mValue == Value.JOKER)
					|| (mCard.mValue == Value.ACE && mCard.mColor == Color.SPADE)) {
				if (mCard.mValue == Value.ACE) {
					return true;
				} else {
					if (mColor == Color.BLACK) {
						return (mCard.mColor == Color.SPADE || mCard.mColor == Color.CLUB || mCard.mValue == Value.JOKER);
					} else if (mColor == Color.RED) {
						return (mCard.mColor == Color.HEART || mCard.mColor == Color.DIAMOND || mCard.mValue == Value.JOKER);
					}
				}
			} else {
				return false;
			}
		}

		if (mCard.isCutter()) {
			if (mValue == mCard.mValue || mColor == mCard.mColor) {
				// or it has to be red or black and the opposing side as well
			} else if (mColor == Color.BLACK && (mCard.mColor == Color.CLUB || mCard.mColor == Color.SPADE)) {
			} else if (mColor == Color.RED && (mCard.mColor == Color.HEART || mCard.mColor == Color.DIAMOND)) {
			} else {
				return false;
			}

			// and also the number of cards on your hand has to be small enough
			return (getCount() <= cuttingThreshold);
		} else {
			// A joker carrying BLACK or RED matches suits of that color or another joker. Any
			// other joker matches only a joker.
			if (mCard.mValue == Value.JOKER) {
				if (mCard.mColor == Color.BLACK) {
					return (mColor == Color.SPADE || mColor == Color.CLUB || mValue == Value.JOKER);
				} else if (mCard.mColor == Color.RED) {
					return (mColor == Color.HEART || mColor == Color.DIAMOND || mValue == Value.JOKER);
				} else {
					return (mValue == Value.JOKER);
				}
			}
		}

		if (mCard.mValue == Value.ACE) {
			return true; // you can always play an ace
		} else if (mValue == Value.ACE) {
			return (mCard.mColor == mColor);
		} else if (mValue == mCard.mValue || mColor == mCard.mColor) {
			return true;
		} else if (mColor == Color.BLACK) {
			if (mCard.mColor == Color.SPADE || mCard.mColor == Color.CLUB) {
				return true;
			}
		} else if (mColor == Color.RED) {
			if (mCard.mColor == Color.HEART || mCard.mColor == Color.DIAMOND) {
				return true;
			}
		}
		return false;
	}
}
