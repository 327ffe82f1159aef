// Stand-in for the Landadex game's server (test code, not the real server): the state of one
// card game between two accounts. A real shuffled 54-card deck (52 + two jokers, named as the
// client's Card enum), a cutter, two hands, the table, the draw pile and whose turn it is. The
// rules mirror the client's Card/Hand code: weights, missiles, the cutter seven and the count.
package com.zendeto.landadex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Game {
    static final String[] SUITS = {"CLUB", "DIAMOND", "HEART", "SPADE"};
    static final String[] VALUES = {"ACE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT",
            "NINE", "TEN", "JACK", "QUEEN", "KING"};
    /** The table goes back into the deck when fewer cards than this are left to draw. */
    static final int LOW_DECK = 10;

    public final int id, amount;
    public final GameServer.Account challenger, acceptor;
    public final List<String> challengerHand = new ArrayList<>(), acceptorHand = new ArrayList<>();
    /** Draw pile (index 0 is drawn next), cards on the table (last is the top) and cards out of play. */
    public final List<String> deck = new ArrayList<>(), table = new ArrayList<>(), r = new ArrayList<>();
    public final String cutter;
    public GameServer.Account turn;
    /** Cards the player to move must pick (or answer), set by the last missile played. */
    public int pendingMissiles;
    /** Suit asked with the last ace, or null. */
    public String askedColor;
    public boolean over;
    final Random random;
    int seq;
    long turnStarted;

    Game(int id, GameServer.Account challenger, GameServer.Account acceptor, int amount, Random random) {
        this.id = id;
        this.challenger = challenger;
        this.acceptor = acceptor;
        this.amount = amount;
        this.random = random;
        for (String s : SUITS) for (String v : VALUES) deck.add(s + "_" + v);
        deck.add("BLACK_JOKER");
        deck.add("RED_JOKER");
        Collections.shuffle(deck, random);
        String c = null;
        for (String card : deck) if (validCutter(card)) { c = card; break; }
        cutter = c;
        deck.remove(c);
        for (int i = 0; i < 7; i++) {
            challengerHand.add(deck.remove(0));
            acceptorHand.add(deck.remove(0));
        }
        turn = challenger;
    }

    static String color(String card) { return card.substring(0, card.indexOf('_')); }

    static String value(String card) { return card.substring(card.indexOf('_') + 1); }

    static boolean validCutter(String card) {
        return !List.of("ACE", "SEVEN", "TWO", "THREE", "JOKER").contains(value(card));
    }

    boolean isCutter(String card) { return value(card).equals("SEVEN") && color(card).equals(color(cutter)); }

    static int missile(String card) {
        switch (value(card)) {
            case "TWO": return 2;
            case "THREE": return 3;
            case "JOKER": return 5;
            default: return 0;
        }
    }

    static int weight(String card) {
        String v = value(card);
        switch (v) {
            case "ACE": return color(card).equals("SPADE") ? 60 : 15;
            case "TWO": return 20;
            case "THREE": return 30;
            case "JOKER": return 50;
            default: return List.of(VALUES).indexOf(v) + 1;
        }
    }

    /** The client's Hand.count: the sum of the weights, cutter sevens left out. */
    public int count(List<String> hand) {
        int sum = 0;
        for (String c : hand) if (!isCutter(c)) sum += weight(c);
        return sum;
    }

    public boolean has(GameServer.Account p) { return p == challenger || p == acceptor; }

    public List<String> hand(GameServer.Account p) { return p == challenger ? challengerHand : acceptorHand; }

    public GameServer.Account other(GameServer.Account p) { return p == challenger ? acceptor : challenger; }

    /** Removes a card from wherever it is, so every card stays in exactly one place. */
    void take(String card) {
        for (List<String> pile : List.of(deck, table, r, challengerHand, acceptorHand)) if (pile.remove(card)) return;
    }

    /** Applies one batch of plays (3) and picks (4) by p; returns the winner if it ended the game. */
    GameServer.Account apply(GameServer.Account p, JsonArray batch) {
        for (JsonElement el : batch) {
            JsonObject e = el.getAsJsonObject();
            int action = GameServer.num(e, "action", 0);
            String card = GameServer.str(e, "card");
            if (card.isEmpty() || !card.contains("_")) continue;
            if (action == 3) {
                take(card);
                table.add(card);
                boolean isMissile = !e.has("missile") || e.get("missile").getAsBoolean();
                pendingMissiles = missile(card) > 0 && isMissile ? missile(card) : 0;
                askedColor = value(card).equals("ACE") && !GameServer.str(e, "color").isEmpty() ? GameServer.str(e, "color") : null;
                if (hand(p).isEmpty()) return p;
                if (isCutter(card)) {
                    // Lower count wins; a tie goes to the player who did not cut (Hand.checkGameStatus).
                    return count(hand(p)) < count(hand(other(p))) ? p : other(p);
                }
            } else if (action == 4) {
                take(card);
                hand(p).add(card);
                pendingMissiles = 0;
            }
        }
        return null;
    }

    /** When the deck runs low, the table but its top card goes back into the deck, shuffled. */
    boolean refillIfLow() {
        if (deck.size() >= LOW_DECK || table.size() <= 1) return false;
        List<String> back = new ArrayList<>(table.subList(0, table.size() - 1));
        table.subList(0, table.size() - 1).clear();
        Collections.shuffle(back, random);
        deck.addAll(back);
        return true;
    }

    /** Action 7 (reset cards) for both players. */
    JsonObject reset() {
        return GameServer.obj("action", 7, "uuid", GameServer.uuid(), "game_id", id, "cards", deck, "r", r);
    }

    /** The game as player p sees it: action 2 (deal) or 55 (current game, to rejoin). */
    JsonObject state(GameServer.Account p, int action, int timer) {
        GameServer.Account o = other(p);
        JsonObject m = GameServer.obj("action", action, "uuid", GameServer.uuid(), "game_id", id, "amount", amount,
                "opponent", o.nickname, "avatar", o.avatar, "cutter", cutter, "cards", hand(p),
                "opponent_count", hand(o).size(), "deck", deck, "r", r, "table", table, "turn", turn.nickname,
                "missiles", turn == p ? pendingMissiles : 0);
        if (timer > 0) m.addProperty("timer", timer);
        if (!table.isEmpty()) {
            String top = table.get(table.size() - 1);
            if (!value(top).equals("ACE")) {
                m.addProperty("color", color(top));
                m.addProperty("value", value(top));
            } else if (askedColor != null) {
                m.addProperty("color", askedColor);
            }
        }
        return m;
    }
}
