package com.landadex.champion.ingame;

import com.landadex.champion.Card;
import com.landadex.champion.CardSprite;
import com.landadex.champion.Color;
import com.landadex.champion.CommonGameFunctions;
import com.landadex.champion.GameScenario;
import com.landadex.champion.LandadexScreen;
import com.landadex.champion.ResourceManager;
import com.landadex.champion.TableSprite;
import com.landadex.champion.Utils;
import com.landadex.champion.Value;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveXModifier;

/**
 * Base for one player's hand of on-screen cards; sprites holds the hand in display order and y is
 * the row every card is laid out on.
 */
public abstract class Hand {
    public int y;
    /**
     * Number of cards this hand must pick because of missiles played against it; zero means no
     * penalty is pending.
     */
    public int pendingMissiles = 0;
    public boolean hasPendingAsk = false;
    public boolean hasPendingPlay = false;
    public boolean hasPendingTopUp = false;

    public boolean showCards = false;
    public boolean isLocal = false;
    public ArrayList<CardSprite> sprites = new ArrayList<>();

    /**
     * Ends the round after the last card or a cutter is played; the caller is expected to have set
     * the game-over flag already.
     */
    public void checkGameStatus(final Card card) {
        LandadexScreen.scene.removeEntity(GameFunctions.redCounter);
        LandadexScreen.scene.removeEntity(GameFunctions.yellowCounter);
        LandadexScreen.scene.removeEntity(GameFunctions.greenCounter);
        LandadexScreen.scene.removeEntity(GameFunctions.grayCounter);
        LandadexScreen.scene.removeEntity(CommonGameFunctions.chatButton);

        LandadexScreen.scene.removeEntity(GameFunctions.timerText);
        GameFunctions.countdownTimer.cancel();

        final Timer revealTimer = new Timer();
        revealTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reveals the opponent's hand half a second later; the flag is true only when this
                // hand still holds cards, that is when the round was ended by a cutter.
                GameFunctions.remoteHand.throwAllCardsOnTable(sprites.size() > 0);
                revealTimer.cancel();
            }
        }, 500);
        final boolean won;
        int delay = 2000;
        if (sprites.size() == 0) {
            // An empty hand wins only if it belongs to the local player, so the sound and the
            // result match the local player's side.
            won = isLocal;
        } else if (card.isCutter()) {
            delay = 3000;
            LandadexScreen.playSound(ResourceManager.cutterSound);
            CommonGameFunctions.showCounts(GameFunctions.localHand, GameFunctions.remoteHand);
            int localCount = GameFunctions.localHand.getCount();
            int remoteCount = GameFunctions.remoteHand.getCount();
            if (localCount == remoteCount) {
                // On a tie the hand that did not play the cutter wins, so the local player wins
                // only when the remote hand cut, and both devices agree on the winner.
                won = this instanceof RemoteHand;
            } else {
                // The lower card count wins the cutter comparison.
                won = localCount < remoteCount;
            }

            // Add to game scenario
            if (this instanceof LocalHand && won) {
                GameFunctions.addGameScenario(GameScenario.CUTTER);
            }
        } else {
            // Any other call with cards left counts as a loss for the local player.
            won = false;
        }
        LandadexScreen.playSound(won ? ResourceManager.youWinSound : ResourceManager.youLoseSound);
        final int sleepMillis = delay;
        final boolean gameWon = won;
        new Thread(() -> {
            try {
                Thread.sleep(sleepMillis);
                CommonGameFunctions.showGameOver(gameWon, false);
            } catch (Exception e) {
                Utils.logE("Error sleeping game over thread", true);
            }
        }).start();
    }

    /**
     * Cutter cards add nothing, so a hand holding only a cutter counts zero.
     */
    public int count(ArrayList<Card> cards) {
        int weight = 0;
        for (Card card : cards) {
            if (!card.isCutter()) {
                weight += card.getWeight();
            }
        }
        return weight;
    }

    /**
     * Picks the playable card with the lowest order value; ties keep the earliest card in the
     * hand. Returns null when nothing is playable, and always clears the pending top-up flag.
     */
    public CardSprite getBestCard() {
        hasPendingTopUp = false;

        CardSprite bestCard = null;
        for (int i = 0; i < sprites.size(); i++) {
            CardSprite current = sprites.get(i);
            if (isValidMove(current.card)) {
                if (bestCard == null) {
                    bestCard = current;
                }
                // When bestCard was only just set, this compares a card with itself and changes
                // nothing.
                if (current.card.getOrder() < bestCard.card.getOrder()) {
                    bestCard = current;
                }
            }
        }

        return bestCard;
    }

    /**
     * Chooses the suit to ask for; returns null on an empty hand, and with a single card returns
     * that card's own color.
     */
    public Color getBestColor() {
        if (sprites.isEmpty()) {
            return null;
        }
        if (sprites.size() == 1) {
            return sprites.get(0).card.mColor;
        }
        ArrayList<Color> colors = new ArrayList<>();

        Color largestColor = Color.HEART;
        // Populate colors list...
        for (Color colorEnum : Color.values()) {
            // The counts live on the shared enum constants and are reset on every call, so
            // concurrent calls would overwrite each other's totals.
            colorEnum.count = 0;
            // Inserting at the ordinal only works because values() runs in ordinal order, so the
            // list index always matches the ordinal.
            colors.add(colorEnum.ordinal(), colorEnum);
        }

        // Iterate through our hand and assign each card value to a color...
        for (int i = 0; i < sprites.size(); i++) {
            CardSprite sprite = sprites.get(i);
            Card card = sprite.card;
            Color c = colors.get(card.mColor.ordinal());
            // Aces, twos and jokers only count once
            Value mValue = card.mValue;
            if (mValue != Value.ACE && mValue != Value.TWO&& mValue != Value.JOKER) {
                // For example, a seven of clubs adds its weight plus one, while an ace adds only
                // one.
                c.count = c.count + card.getWeight();
            }
            c.count = c.count + 1;
        }

        int highestCount = 0;

        // Pick our higest used suit...
        for (int i = 0; i < colors.size(); i++) {
            Color c = colors.get(i);
            // ...beat the highest count with this next color...
            if (c.count > highestCount) {
                // ...and assign it as the new largest count...
                largestColor = c;
                // ...and update the total number associated with this suit.
                highestCount = c.count;
            }
        }

        // BLACK and RED are not suits a player can ask for, so they are turned into one concrete
        // suit of that color.
        if (largestColor == Color.BLACK) {
            // Ask for spades instead of black
            largestColor = Color.SPADE;
        }
        if (largestColor == Color.RED) {
            // Ask for hearts instead of red
            largestColor = Color.HEART;
        }

        // Simply return the color that we have the most cards of.
        return largestColor;
    }

    public int getCount() {
        ArrayList<Card> cards = new ArrayList<>();
        for (CardSprite cs : sprites) {
            cards.add(cs.card);
        }
        return count(cards);
    }

    public boolean hasCutter() {
        // Chek for a cutter card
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

    /**
     * Checks the card against the color and value currently on the table.
     */
    public boolean isValidMove(Card card) {
        return isValidMove(card, LandadexScreen.colorOnTable, LandadexScreen.valueOnTable);
    }

    public void playCard(CardSprite sprite) {
        TableSprite.flashTable = false;
        remove(sprite);
        final Card card = sprite.card;
        // Aces keep the asker buttons showing because the player still has to choose a color after
        // playing one.
        if (card.mValue != Value.ACE) {
            if (LandadexScreen.askersShowing) {
                CommonGameFunctions.hideAskers();
            }
        }

        // if we are not shwoing this card, change it to the actual card type
        if (!card.show) {
            card.show = true;
            CardSprite actualCardSprite = CommonGameFunctions.getCardSprite(card, sprite.getX(), sprite.getY());
            actualCardSprite.setVisible(true);
            actualCardSprite.attach();
            sprite.remove();
            sprite = actualCardSprite;
        }

        card.isOnTable = true;
        CommonGameFunctions.cardsOnTable.add(sprite);
        sprite.setScale(1f);
        sprite.animate(400, 240, (int) (Math.random() * 360), 0.5f, true);
        // Raising the highest Z value puts the new card on top of every card already on the table.
        sprite.setZIndex(++LandadexScreen.scene.highestZ);
        LandadexScreen.playSound(ResourceManager.cardOnTableSound);
        try {
            LandadexScreen.scene.sortChildren();
        } catch (Exception e) {
            Utils.logE("Error sorting children");
        }
        // A cutter ends the round even when cards remain; the hands are then decided by count.
        if (sprites.size() == 0 || (card.isCutter())) {
            // Game over
            LandadexScreen.gameOver = true;
            checkGameStatus(card);
        } else if (sprites.size() <= 2) {
            // Add to game scenario
            GameFunctions.addGameScenario(GameScenario.WARNING_OR_CARD);
        }
    }

    public void remove(CardSprite sprite) {
        sprites.remove(sprite);
        reorganizeCards(0.5f);
    }

    /**
     * Spreads the hand over a 567-pixel strip starting at x = 150 and stores each card's rest
     * position in initialX and initialY.
     */
    public void reorganizeCards(float duration) {
        // Cards are laid out from x = 150 across the available width.
        int size = sprites.size();
        int screenSize = 567;
        if (size <= 7) {
            // With up to 7 cards, each card takes a constant width of 81
            // initialX shall then become...
            int start = ((screenSize - (size * 81)) / 2) + 150;

            for (int i = 0; i < size; i++) {
                CardSprite sprite = sprites.get(i);
                sprite.setVisible(true);

                // set our z_index
                sprite.setZIndex(i);
                sprite.animate(start, y, duration, false);

                sprite.initialX = start;
                sprite.initialY = y;

                start += 81;
            }
        } else {
            // But if we have 8 cards or more ...
            // Card spread total available space by number of cards...
            int step = (screenSize - (size * 1)) / size;
            // initialX shall then become...
            int start = 150;
            for (int i = 0; i < size; i++) {
                CardSprite sprite = sprites.get(i);
                sprite.setVisible(true);
                sprite.setZIndex(i);
                sprite.animate(start, y, duration, false);

                sprite.initialX = start;
                sprite.initialY = y;
                start += step;
            }
        }
    }

    /**
     * Adds a drawn card as a hidden sprite at the deck position; it only becomes visible once
     * reorganizeCards runs.
     */
    public void take(Card card, boolean organizeCards) {
        // Show only if we are the receipant
        card.show = isLocal;
        // Shall use the same card picking mechanisms for both sides
        final CardSprite sprite = CommonGameFunctions.getCardSprite(card, 720, 240);
        sprite.setVisible(false);
        sprites.add(sprite);
        sprite.attach();
        if (organizeCards) {
            reorganizeCards(0.5f);
        }
    }

    public void throwAllCardsOnTable(boolean revealInPlace) {
        // When revealing cards is switched off in the preferences, the opponent's cards are never
        // shown.
        if (!Prefs.getBoolean("reveal_cards_enabled", true)) {
            return;
        }
        Entity pack = CommonGameFunctions.gamePackage;
        pack.registerEntityModifier(new MoveXModifier(0.5f, pack.getX(), -200));
        for (CardSprite sprite : sprites) {
            // if we are not showing this card, change it to the actual card type
            Card card = sprite.card;
            if (!card.show) {
                card.show = true;
                CardSprite actualCardSprite = CommonGameFunctions.getCardSprite(card, sprite.getX(), sprite.getY());
                actualCardSprite.setVisible(true);
                actualCardSprite.attach();
                sprite.remove();
                sprite = actualCardSprite;
            }
            sprite.animate(100, 240, ((float) Math.random() * 360), 0.5f, true, 50);
            try {
                // Blocks the calling thread for 100 ms per card so the cards fly out one after
                // another; this runs on the timer thread.
                Thread.sleep(100);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A null color and a null value mean nothing is on the table to match, so any card may be
     * played, and a cutter only while the count is 30 or less.
     */
    public boolean isValidMove(Card card, Color color, Value value) {
        if (color == null && value == null) {
            if (card.isCutter()) {
                return getCount() <= 30;
            }
            return true;
        }
        // Do any pickups
        if (pendingMissiles != 0) {
            // First check that our card is playable
            if (card.mValue == Value.TWO ||
                    card.mValue == Value.THREE ||
                    card.mValue == Value.JOKER ||
                    (card.mValue == Value.ACE && card.mColor == Color.SPADE)) {
                // Card was a 'missile'
                if (card.mValue == Value.ACE) {
                    // This branch is reached only by the ace of spades, which may always answer
                    // missiles.
                    return true;
                } else if (color == Color.BLACK) {
                    return card.mColor == Color.SPADE || card.mColor == Color.CLUB || card.mValue == Value.JOKER;
                } else if (color == Color.RED) {
                    return card.mColor == Color.HEART || card.mColor == Color.DIAMOND || card.mValue == Value.JOKER;
                }
            } else {
                // Everything else is not playable
                return false;
            }
        }
        // If we're trying to Play a card on top of a cutter card.
        if (card.isCutter()) {
            // Check that the value on the table is the same as the cutter.
            // Or the suit is the same as the cutter.
            // Or the suit is the same as one in the cutter.
            if (value == card.mValue ||
                    color == card.mColor ||
                    (color == Color.BLACK && (card.mColor == Color.CLUB || card.mColor == Color.SPADE)) ||
                    (color == Color.RED && (card.mColor == Color.HEART || card.mColor == Color.DIAMOND))) {
                // Valid card
                return getCount() <= 30;
            }
        }
        // Card matching.
        // If we're trying to play a joker...
        else if (card.mValue == Value.JOKER) {
            // Check for color on table
            if (card.mColor == Color.BLACK) {
                return color == Color.SPADE || color == Color.CLUB || value == Value.JOKER;
            } else if (card.mColor == Color.RED) {
                return color == Color.HEART || color == Color.DIAMOND || value == Value.JOKER;
            }
            // if we're trying to play a joker on top of another joker.
            return value == Value.JOKER;
        }
        // If we're trying to play a landadex...
        else if (card.mValue == Value.ACE) {
            // An ace can be played on anything.
            return true;
        }
        // Any card to be played on top of a landadex
        else if (value == Value.ACE) {
            // On an ace only the exact suit that was asked for may follow.
            return card.mColor == color;
        }
        {
            // We're trying to play a straight suit...
            // If we're trying to play the same value or the same suit...
            if (value == card.mValue || color == card.mColor) {
                // Valid card
                return true;
            }
            if (color == Color.BLACK) {
                return card.mColor == Color.SPADE || card.mColor == Color.CLUB;
            }
            // We are playing a red. And the card on table is a red suit.
            if (color == Color.RED && (card.mColor == Color.HEART || card.mColor == Color.DIAMOND))
            {
                return true;
            }
        }
        return false;
    }
}
