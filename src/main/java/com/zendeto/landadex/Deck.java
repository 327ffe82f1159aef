/*
 * Holds the draw pile (cards) and a second list r, both rebuilt from server JSON by setCards or
 * resetFromNetwork. draw takes from the front of cards. resetFromNetwork also removes table
 * sprites for cards that come back into the pile, which keeps Card.isOnTable and
 * CommonGameFunctions.cardsOnTable in step.
 */
package com.zendeto.landadex;

import com.zendeto.landadex.ingame.GameFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a set of cards.
 */
public class Deck
{
   /**
    * Stays null until setCards or resetFromNetwork runs, so calling draw before then throws a
    * NullPointerException.
    */
   public ArrayList<Card> cards = null; // for holding cards

   public ArrayList<Card> r;

   public Deck()
   {
       // Card is an enum, so this clears the shared table flag on every constant whenever a Deck
       // is created.
       for(Card s : Card.values()){
           s.isOnTable = false;
       }

   }

   public Card draw(){
       // Always takes index 0; an empty list throws IndexOutOfBoundsException.
       Card c = cards.get(0);
       cards.remove(c);

       return c;
   }

   public void resetFromNetwork(JSONObject o){
       Utils.logE("resetFromNetwork");
        try {
            // A missing game_id defaults to the current id, so it counts as a match.
            int game_id = o.optInt("game_id",GameFunctions.gameId);
            if(game_id != GameFunctions.gameId){
                Utils.logE("Not resetting cards - game id mismatch");
                return;
            }

            // Both lists are replaced rather than merged, so earlier contents are dropped.
            r = new ArrayList<>();
            cards = new ArrayList<>();

            JSONArray c = o.getJSONArray("cards");

            for (int i = 0; i < c.length(); i++) {
                   // Card.valueOf throws IllegalArgumentException for an unknown name, and the
                   // JSONException handler below does not catch it.
                   Card ca = Card.valueOf(c.getString(i));
                    cards.add(ca);
                    for(int j = 0; j < CommonGameFunctions.cardsOnTable.size(); j++){

                        CardSprite cs = CommonGameFunctions.cardsOnTable.get(j);
                            if(cs.card == ca){
                                ca.isOnTable = false;
                                CommonGameFunctions.cardsOnTable.remove(cs);
                                cs.remove();

                            }

                    }


            }


            JSONArray rCards = o.getJSONArray("r");
            for(int i = 0; i < rCards.length(); i++){
                Card ca = Card.valueOf(rCards.getString(i));
                r.add(ca);
            }
        }catch (JSONException e){
            Utils.logE("Error resetting cards -> "+e.getMessage());

        }

    }

    public void setCards(JSONObject meta){

        cards = new ArrayList<>();
        r= new ArrayList<>();

        // Any parse error is swallowed, leaving whatever was added before it.
        try {
            JSONArray d = meta.getJSONArray("deck");
            JSONArray rCards = meta.getJSONArray("r");
            for (int i = 0; i < d.length(); i++) {
                Card c = Card.valueOf(d.getString(i));
                cards.add(c);
            }

            for(int i = 0; i < rCards.length(); i++){
                Card c = Card.valueOf(rCards.getString(i));
                r.add(c);
            }
        }catch (Exception e){}

    }



}
