/*
 * Static helpers that build the game's AndEngine scenes and widgets and the Android dialogs they
 * open. The covered screens are the online players lobby, champions, settings, account statement,
 * help, game over and update download. In-game it adds the table, deck, cutter, suit picker, chat
 * emojis, tips, network warning and pause overlay, and it also covers the update download and
 * install path. Objects that later calls must reach are kept in static fields: the loader,
 * scroller, tip, stake sprite, picker underlay, chat panel, overlay and settings texts. So each
 * loader method has to run before the methods that animate or fill what it built. Most screens set
 * the screen type, clear the scene and attach fresh entities. The network reply callbacks here
 * check that screen type before touching the scroller, loader or rank text.
 */
package com.landadex.champion;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.zendeto.landadex.R;
import com.evernote.android.job.JobRequest;
import com.landadex.champion.ingame.GameFunctions;
import com.landadex.champion.ingame.Hand;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.modifier.IModifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonGameFunctions
{
    /**
     * Loading animation shared by the list screens; addLoader replaces it, and the reply callbacks
     * remove it once their data has arrived.
     */
    public static AnimatedSprite loader;
    /**
     * Set by showSettingsScreen (nickname, phone) and showChampionsScreen (rank), and written to
     * later by the phone dialogs and loadChampions, so they point at whatever the last such screen
     * built.
     */
    static Text nicknameText, phoneText, rankText;
    /**
     * Tappable VERIFY link on the settings screen, shown only while a pending phone number is
     * stored.
     */
    public static Text verifyText;

    /**
     * Removes any earlier loader before making the new one, so at most one of these spinners is
     * attached through this field at a time.
     */
    public static void addLoader(int x, int y)
    {
        if(loader != null)
        {
            LandadexScreen.scene.removeEntity(loader);
        }

        // A 100 by 30 sprite at (x, y) on the shared loading texture; it is mirrored and then
        // advances one frame every 100 ms.
        loader = new AnimatedSprite(x, y, 100, 30, ResourceManager.loadingTextureRegion, LandadexScreen.getInstance().getVertexBufferObjectManager());
        LandadexScreen.scene.attachChild(loader);

        loader.setFlippedHorizontal(true);
        loader.animate(100);
    }
    /**
     * Reply handler for the account statement request. It fills the list with the parsed
     * transactions, or with the fallback text when there are none, and drops the loader.
     */
    public static void loadStatement(JSONObject response)
    {
        // A late reply after the user has left the statement screen is ignored, because scroller
        // may by then belong to another screen.
        if(LandadexScreen.getScreen() != ScreenType.ACCOUNT_STATEMENT)
            return;

        LandadexScreen.scene.removeEntity(loader);

        scroller.addTransactions(Utils.getTransactions(response), "No transactions yet");
    }

    /**
     * Attaches a face-down sprite at the deck position; it carries no Card, so it stands for the
     * pile rather than any one card.
     */
    public static void addDeck()
    {
        CardSprite deck = new CardSprite(Constants.DECK_X, 240, ThemeFunctions.theme.cardBackTextureRegion, null);
        deck.attach();
    }

    /**
     * Resting y of the open emoji panel; hideEmojies slides the panel to this value minus its
     * height.
     */
    private static int CHAT_CONTAINER_Y = 230;
    int chatBaseY = 80;
    /**
     * Home x of the stake sprite: showAskers slides it off to -200 and hideAskers returns it here.
     */
    private static float packagePositionX = 60;

    public static PendingAction pendingAction = PendingAction.NONE;

    /**
     * Scene objects created by the load and show methods and kept static so later calls can
     * animate, hide or move them; each is null until the method that creates it has run.
     */
    public static Sprite gamePackage, overlay, tick, chatButton, networkOn, networkOff, whiteUnderlaySprite;
    private static Sprite chatContainer, chatOn,chatOff, networkWarning;
    /**
     * Endless alpha pulse built once in loadNetworkSignals and registered on networkWarning while
     * the warning is shown.
     */
    private static LoopEntityModifier networkWarningAnimator;

    /**
     * The tip box currently on screen; showTip replaces it and removeTip flags its stored key as
     * seen.
     */
    static TagSprite tipSprite;
    /**
     * Repeating timer that re-requests the game list while the lobby is visible; null until the
     * lobby has been opened once.
     */
    static TimerHandler gameListRefreshHandler;
    /**
     * List widget of the current list screen; the lobby, champions and statement screens each
     * create a new one, and their reply callbacks fill it.
     */
    public static VerticalScroller scroller;

    /**
     * True while the emoji panel is open; the chat button chooses open or close from it, and
     * hideEmojies returns early when it is false.
     */
    static boolean emojiesShowing;
    /**
     * Set when a pause scene is created and cleared as soon as hidePauseScene starts, before its
     * closing animation ends.
     */
    public static boolean pauseSceneShowing;

    /**
     * Bubble for a received emoji, plus the emoji sprite now inside it; a new message detaches the
     * previous emoji before showing its own.
     */
    private static Sprite incomingChatContainer;
    private static EmojieSprite currentIncoming;
    /**
     * Hint added fully transparent by addTable, so it can be faded in later.
     */
    public static Text tapTableTip;

    /**
     * One sprite per Emojie value, all children of the chat panel; contextualizeEmojies reorders
     * this list in place when it shuffles.
     */
    public static ArrayList<EmojieSprite> emojies;

    public static ArrayList<CardSprite> cardsOnTable;

    /**
     * Returns the sprite to draw for a card at (x, y) with rotation reset to 0.
     */
    public static CardSprite getCardSprite(Card card, float x, float y)
    {
        CardSprite cardSprite;

        // NONE gets a new back-of-card sprite on every call, so several placeholders can be on
        // screen at once.
        if(card == Card.NONE)
        {
            cardSprite = new CardSprite(0f, 0f, ThemeFunctions.theme.cardBackTextureRegion, card);
        }
        else
        {
            // Any other card comes from a map of preloaded sprites, front or theme back chosen by
            // card.show, so repeated calls for one card return the same sprite moved to the new
            // spot.
            cardSprite = card.show ? ResourceManager.cardFronts.get(card) : ThemeFunctions.theme.cardBacks.get(card);
        }

        cardSprite.setPosition(x, y);
        cardSprite.setRotation(0f);

        return cardSprite;
    }

    /**
     * Attaches the theme's table sprite and registers it for touches, then adds the
     * tap-to-switch-turn hint at alpha 0.
     */
    public static void addTable()
    {
        try
        {
            LandadexScreen.scene.attachChild(ThemeFunctions.theme.table);
            LandadexScreen.scene.registerTouchArea(ThemeFunctions.theme.table);

            // The hint uses standard alpha blending so that later changes to its alpha actually
            // fade it.
            tapTableTip = new Text(Constants.TAP_TABLE_X, Constants.TAP_TABLE_Y, ResourceManager.redFontSmall, "Tap table to switch turn", LandadexScreen.vertexBufferObjectManager);
            tapTableTip.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            LandadexScreen.scene.attachChild(tapTableTip);
            tapTableTip.setAlpha(0);
        }
        catch(IllegalStateException e)
        {
            // AndEngine throws IllegalStateException when an entity that still has a parent is
            // attached again, as happens when the shared table was left on an earlier scene.
            Utils.logE("Error while attaching TABLE - > creating new table");
            NetworkFunctions.log("error", "Error while adding table -> " + e.getMessage());

            // A replacement table with a deep copy of the texture region is stored back in the
            // theme and attached; this path doesn't add the tap hint.
            ThemeFunctions.theme.table = new TableSprite(Constants.TABLE_X, Constants.TABLE_Y, Constants.TABLE_W, Constants.TABLE_H, ThemeFunctions.theme.table.getTextureRegion().deepCopy(), LandadexScreen.vertexBufferObjectManager);

            LandadexScreen.scene.attachChild(ThemeFunctions.theme.table);
            LandadexScreen.scene.registerTouchArea(ThemeFunctions.theme.table);
        }
    }

    /**
     * Deals the opening hands from the server's game data. A new Deck is made, and each card named
     * in the cards array goes to the player's hand as draggable. The opponent's hand gets
     * opponent_count placeholders, and the deck then reads its own entries from the same object. A
     * JSONException, such as a missing cards array, stops the deal part way and is only logged, so
     * any cards already taken stay in the hands.
     */
    public static void distributeNetworkCards(Hand playerHand, Hand opponentHand, JSONObject gameData)
    {
        try
        {
            LandadexScreen.deck = new Deck();

            JSONArray cards = gameData.getJSONArray("cards");
            // With no opponent_count in the data the opponent is dealt 7 placeholders.
            int opponentCount = gameData.optInt("opponent_count", 7);

            for(int i = 0;i < cards.length();i++)
            {
                // Each entry is the name of a Card constant, turned into the card by valueOf.
                Card card = Card.valueOf(cards.getString(i));
                card.draggable = true;

                playerHand.take(card, false);
            }

            // the opponent's cards are unknown, so only face-down placeholders are dealt
            for(int i = 0;i < opponentCount;i++)
            {
                // Placeholders are NONE, so getCardSprite draws them face down.
                Card card = Card.NONE;
                card.draggable = false;

                opponentHand.take(card, false);
            }

            LandadexScreen.deck.setCards(gameData);

            // Both hands are laid out only after every card is in, each over 0.5 s.
            playerHand.reorganizeCards(0.5f);
            opponentHand.reorganizeCards(0.5f);
        }
        catch(JSONException e)
        {
            Utils.logE("Error distributing network cards -> " + e.getMessage());
            NetworkFunctions.log("error", "Error distributing network cards -> " + e.getMessage());
        }
    }

    /**
     * Builds the suit picker: a 150 by 150 white underlay at (100, 240) holds every asker from
     * ResourceManager as a child, and each asker is registered as a touch area. With reload set
     * the picker is closed at once through hideAskers, which also moves gamePackage, so
     * gamePackage must exist before such a call.
     */
    public static void loadAskers(final boolean reload)
    {
        // A new underlay is made on every call; reloadAskers removes the previous one before
        // calling this.
        whiteUnderlaySprite = new Sprite(100, 240, 150, 150, ResourceManager.whiteUnderlayTextureRegion, LandadexScreen.vertexBufferObjectManager);
        Asker asker = null;

        for(int i = 0;i < ResourceManager.askers.size();i++)
        {
            try
            {
                asker = ResourceManager.askers.get(i);
                whiteUnderlaySprite.attachChild(asker);

                LandadexScreen.scene.registerTouchArea(asker);
            }
            catch(IllegalStateException e)
            {
                // An asker that still has a parent is replaced by a copy with the same bounds, a
                // deep-copied texture and the same color. Its list slot is updated so later calls
                // use the copy.
                Utils.logE("Failed to add asker -> " + asker.color + " : " + e.getMessage(), true);

                asker = new Asker(asker.getX(), asker.getY(), asker.getWidth(), asker.getHeight(), asker.getTextureRegion().deepCopy(), asker.color);
                whiteUnderlaySprite.attachChild(asker);
                LandadexScreen.scene.registerTouchArea(asker);

                ResourceManager.askers.set(i, asker);
            }
        }

        // The underlay is attached only after all askers are its children.
        LandadexScreen.scene.attachChild(whiteUnderlaySprite);
        // A very high z-index keeps the picker drawn over the table and cards; showAskers raises
        // it further when it opens.
        whiteUnderlaySprite.setZIndex(999999);

        if(reload)
            hideAskers();
    }

    /**
     * Tears down the picker and rebuilds it open (reload false).
     */
    public static void reloadAskers()
    {
        Utils.log("reloadAskers()");

        // The underlay goes first; each asker is then removed on its own, and one failure is
        // logged without stopping the rest.
        LandadexScreen.scene.removeEntity(whiteUnderlaySprite);

        for(int i = 0;i < ResourceManager.askers.size();i++)
        {
            try
            {
                LandadexScreen.scene.removeEntity(ResourceManager.askers.get(i));
            }
            catch(Exception e)
            {
                Utils.logE("Error removing askers -> " + e.getMessage());
            }
        }

        // Reloading the asker sprites and rebuilding the picker run on the engine update thread,
        // so the scene graph changes between frames rather than from the caller's thread.
        LandadexScreen.getInstance().runOnUpdateThread(new Runnable()
        {
            @Override
            public void run()
            {
                ResourceManager.loadAskers();
                CommonGameFunctions.loadAskers(false);
            }
        });
    }

    /**
     * Shows the given card face up and fixed at (695, 240), turned 270 degrees, and records it as
     * LandadexScreen.cutter.
     */
    public static Sprite addCutter(Card card)
    {
        card.draggable = false;
        // show must be set before getCardSprite so that the front sprite is chosen.
        card.show = true;

        CardSprite sprite = getCardSprite(card, 695, 240);
        LandadexScreen.cutter = sprite;
        sprite.attach();
        sprite.setRotation(270);

        return sprite;
    }

    /**
     * Draws the opponent's avatar at 85% scale near the top left, with the name from
     * NetworkFunctions below it; an unknown avatarID falls back to avatar 1 through
     * getAvatarTextureRegion.
     */
    public static void addOpponentAvatar(int avatarID)
    {
        Sprite avatar = new Sprite(50, 420, getAvatarTextureRegion(avatarID), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(avatar);
        avatar.setScale(0.85f);

        // The name wraps by letters within 100 units and is centred; anchoring at its top-left
        // corner makes it hang down from y 370.
        Text opponentNameText = new Text(10, 370, ResourceManager.mainMenuNicknameFont, NetworkFunctions.getOpponent(), new TextOptions(AutoWrap.LETTERS, 100, HorizontalAlign.CENTER, 0), LandadexScreen.vertexBufferObjectManager);
        opponentNameText.setScale(0.75f);
        opponentNameText.setAnchorCenter(0.0f, 1.0f);

        LandadexScreen.scene.attachChild(opponentNameText);
    }

    /**
     * Draws both hand counts in 75% opaque badges: the player's at (745, 50) and the opponent's at
     * (745, 430). If the opponent's cards were hidden, each one is then turned face up in place.
     */
    public static void showCounts(Hand playerHand, Hand opponentHand)
    {
        // Counts are taken before any card is flipped.
        int playerCount = playerHand.getCount();
        int opponentCount = opponentHand.getCount();

        Sprite countBackground = new Sprite(745, 50, ResourceManager.countBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        countBackground.setAlpha(0.75f);
        LandadexScreen.scene.attachChild(countBackground);

        Text countText = new Text(745, 50, ResourceManager.mainMenuFontLarge, Integer.toString(playerCount), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(countText);

        countBackground = new Sprite(745, 430, ResourceManager.countBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        countBackground.setAlpha(0.75f);
        LandadexScreen.scene.attachChild(countBackground);

        countText = new Text(745, 430, ResourceManager.mainMenuFontLarge, Integer.toString(opponentCount), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(countText);

        // Each flip marks the card shown, fetches its front sprite at the old sprite's position,
        // removes the back and attaches the front; an attach failure is logged and that card stays
        // hidden.
        if(!opponentHand.showCards)
        {
            for(CardSprite cardSprite : opponentHand.sprites)
            {
                Card card = cardSprite.card;
                card.show = true;

                CardSprite sprite = getCardSprite(card, cardSprite.getX(), cardSprite.getY());

                cardSprite.remove();

                try
                {
                    sprite.attach();
                }
                catch(Exception e)
                {
                    Utils.logE("Cannot attach card on show cards -> " + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens an Android dialog to enter or change the phone number; it must be called on the UI
     * thread, which is why the settings screen posts it with runOnUiThread.
     */
    public static void showPhoneDialog(boolean accountScene)
    {
        // A pending number, if any, takes the place of the saved one in both the prefilled text
        // and the title.
        String phone = Statistics.getPhone();
        String pendingPhone = Statistics.getPendingPhone();

        if(!TextUtils.isEmpty(pendingPhone))
        {
            phone = pendingPhone;
        }

        LayoutInflater li = (LayoutInflater)LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.change_phone_number_dialog, null);

        final AQuery aq = new AQuery(v);

        final EditText txt_phone = v.findViewById(R.id.txt_phone);

        // With no number known the title asks to enter one; otherwise it asks to change it.
        String title = TextUtils.isEmpty(phone) ? "Enter Phone Number" : "Change Phone Number";

        aq.id(R.id.txt_phone).text(Utils.formatPhoneNumber(phone));
        // move the cursor to the end of the number
        txt_phone.setSelection(txt_phone.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle(title);
        builder.setView(v);

        builder.setNegativeButton("Cancel", null);

        // This listener does nothing because AlertDialog dismisses after its own button listeners
        // run; the real handler is set in onShow so that invalid input keeps the dialog open.
        builder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        final AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog is shown, so the click handler is
        // installed in this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // Replacing the button's own click listener removes the automatic dismiss; each
                // path must call dismiss itself.
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String newPhone = aq.id(R.id.txt_phone).getText().toString().trim();

                        // validatePhoneNumber returns null for input it rejects, which shows the
                        // layout's error line; otherwise its result is what is sent and displayed.
                        newPhone = Utils.validatePhoneNumber(newPhone);

                        if(newPhone == null)
                        {
                            aq.id(R.id.txt_error).visible();
                        }
                        else
                        {
                            aq.id(R.id.txt_error).gone();

                            // The empty second argument sends no verification code; the
                            // verification dialog passes the entered code in this slot.
                            NetworkFunctions.changePhone(newPhone, "");
                            // phoneText is written at once, without waiting for the server, and
                            // must already exist, which holds when this dialog is opened from the
                            // settings screen.
                            phoneText.setText(newPhone);
                            dialog.dismiss();

                            Toast.makeText(LandadexScreen.gs, "Phone number saved", Toast.LENGTH_SHORT).show();

                            // With accountScene the account menu is rebuilt so it reflects the new
                            // number.
                            if(accountScene)
                                MainMenuFunctions.showAccountMenu();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Collects the pending number and the code sent for it; the number is prefilled from the
     * pending value and both must pass before changePhone is called with the code.
     */
    public static void showPhoneVerificationDialog()
    {
        String pendingPhone = Statistics.getPendingPhone();

        LayoutInflater li = (LayoutInflater)LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.phone_verification_dialog, null);

        final AQuery aq = new AQuery(v);

        final EditText txt_phone = v.findViewById(R.id.txt_phone);

        aq.id(R.id.txt_phone).text(Utils.formatPhoneNumber(pendingPhone));
        // move the cursor to the end of the number
        txt_phone.setSelection(txt_phone.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle("Verify Phone Number");
        builder.setView(v);

        builder.setNegativeButton("Cancel", null);

        builder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Both fields are trimmed before checking, so a code of only spaces counts
                        // as empty.
                        String phone = aq.id(R.id.txt_phone).getText().toString().trim();
                        String code = aq.id(R.id.txt_code).getText().toString().trim();

                        String validPhone = Utils.validatePhoneNumber(phone);

                        // The phone check comes first and shows the layout's own error text; an
                        // empty code replaces that text with a prompt.
                        if(validPhone == null)
                        {
                            aq.id(R.id.txt_error).visible();
                        }
                        else if(TextUtils.isEmpty(code))
                        {
                            aq.id(R.id.txt_error).visible().text("Enter verification code");
                        }
                        else
                        {
                            aq.id(R.id.txt_error).gone();

                            // Unlike showPhoneDialog, the code is passed along with the number.
                            NetworkFunctions.changePhone(validPhone, code);
                            // The settings text changes straight away; the rebuild below redraws
                            // the whole screen from Statistics.
                            phoneText.setText(validPhone);
                            dialog.dismiss();

                            // redraw the settings screen on the update thread after a short pause
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The one-second wait happens on a plain thread so neither
                                        // the UI thread nor the update thread is blocked; an
                                        // interrupt only shortens it.
                                        Thread.sleep(1000);
                                    }
                                    catch(Exception e)
                                    {
                                    }

                                    // The rebuild is handed to the engine update thread rather
                                    // than run from this worker thread.
                                    LandadexScreen.getInstance().runOnUpdateThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            CommonGameFunctions.showSettingsScreen();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Dialog for changing the PIN with the old PIN, the new PIN and an error line. There is no
     * Cancel button, and this method never dismisses the dialog after a valid submit. The dialog
     * and its AQuery are left in LoadingGameScreen's static fields, where other code can reach
     * them once the request is done.
     */
    static void showPinDialog()
    {
        LayoutInflater li = (LayoutInflater)LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.pin_entry_dialog, null);

        final AQuery aq = new AQuery(v);

        // The old-PIN field is made visible here, and the second field is relabelled by its hint
        // as the new PIN.
        final EditText txt_old_pin = aq.id(R.id.txt_old_pin).visible().getEditText();

        final EditText txt_pin = aq.id(R.id.txt_pin).getEditText();
        txt_pin.setHint("New PIN");

        AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle("Change Landadex PIN");
        builder.setView(v);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String oldPin = txt_old_pin.getText().toString().trim();
                        String newPin = txt_pin.getText().toString().trim();

                        // Any trimmed length of 4 or more passes: a 3-character entry is rejected
                        // with both an error line and a toast, while 4 or 6 characters go through.
                        if(oldPin.length() < 4 || newPin.length() < 4)
                        {
                            aq.id(R.id.txt_error).text("The PINs should be 4 characters long").visible();
                            Toast.makeText(LandadexScreen.gs, "The PINs should be 4 characters long", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The error line is reused as a status line while the request is out.
                        aq.id(R.id.txt_error).text("Please wait....").visible();
                        NetworkFunctions.postPINToServer(newPin, oldPin, "", false);
                    }
                });
            }
        });

        dialog.show();

        // These are assigned after show, so they always refer to the latest PIN or nickname
        // dialog.
        LoadingGameScreen.currentDialog = dialog;
        LoadingGameScreen.currentAQuery = aq;
    }

    /**
     * Package-level entry point that forwards to the private nickname dialog.
     */
    static void openNicknameDialog()
    {
        showNicknameDialog();
    }

    private static void openWhatsappGroupChatLink(String link)
    {
        if(!link.startsWith("http://") && !link.startsWith("https://"))
            link = "https://" + link;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LandadexScreen.gs.startActivity(browserIntent);
    }

    /**
     * Nickname dialog prefilled with the saved nickname. Like the PIN dialog, it is not dismissed
     * after submitting and is left in LoadingGameScreen's static fields.
     */
    private static void showNicknameDialog()
    {
        LayoutInflater li = (LayoutInflater)LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.change_nickname_dialog, null);

        final AQuery aq = new AQuery(v);
        final EditText txt_nickname = v.findViewById(R.id.txt_nickname);

        String nickname = Statistics.getNickname();

        aq.id(R.id.txt_nickname).text(nickname);
        // move the cursor to the end of the nickname
        txt_nickname.setSelection(txt_nickname.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle("Change Nickname");
        builder.setView(v);

        builder.setNegativeButton("Cancel", null);

        builder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String nickname = aq.id(R.id.txt_nickname).getText().toString().trim();

                        // At least 3 trimmed characters are needed: 'Al' shows the error line,
                        // 'Ali' is sent.
                        if(nickname.length() < 3)
                        {
                            aq.id(R.id.txt_error).visible();
                        }
                        else
                        {
                            // The error line doubles as a wait message while changeNickname runs.
                            aq.id(R.id.txt_error).text("Please wait...").visible();
                            NetworkFunctions.changeNickname(nickname);
                        }
                    }
                });
            }
        });

        dialog.show();

        LoadingGameScreen.currentDialog = dialog;
        LoadingGameScreen.currentAQuery = aq;
    }

    /**
     * Opens the suit picker, either to let the local player choose a suit or, with colorOnTable,
     * to show a suit that is already set.
     */
    public static void showAskers(Color colorOnTable, boolean sendAsk)
    {
        try
        {
            // The stake sprite slides off to x -200 in 0.5 s to make room for the picker.
            gamePackage.registerEntityModifier(new MoveXModifier(0.5f, gamePackage.getX(), -200));

            // The grow animation runs only when the picker was closed, so a second call doesn't
            // restart it from 0.
            if(!LandadexScreen.askersShowing)
                whiteUnderlaySprite.registerEntityModifier(new ScaleModifier(0.5f, 0, 1f));

            // Taking the next highestZ and re-sorting the parent puts the picker above everything
            // drawn so far. A failure in this block, such as a null gamePackage, is logged and the
            // rest of the method still runs.
            whiteUnderlaySprite.setZIndex(++LandadexScreen.scene.highestZ);
            whiteUnderlaySprite.getParent().sortChildren(true);
        }
        catch(Exception e)
        {
            Utils.logE("Error dealing with askers -> " + e.getMessage());
            NetworkFunctions.log("error", "Error showing askers -> " + e.getMessage());
        }

        LandadexScreen.askersShowing = true;

        // A given colour becomes the table colour and clears the table value; without one, the
        // tap-a-suit tip is offered instead.
        if(colorOnTable != null)
        {
            LandadexScreen.colorOnTable = colorOnTable;
            LandadexScreen.valueOnTable = null;
        }
        else
        {
            showTip("Tap a suit to ask", 100, 340, 200, 100, "tap_to_ask", null);
        }

        // With a colour, the matching asker grows to 1.25 at (75, 75) and all others shrink to 0
        // at their home spots. Without one, every asker shows at 0.75 at home; all of these take
        // 0.5 s.
        for(Asker asker : ResourceManager.askers)
        {
            if(colorOnTable != null)
            {
                if(asker.color == colorOnTable)
                {
                    asker.animate(1.25f, 75, 75, 0.5f);
                }
                else
                {
                    asker.animate(0, asker.x, asker.y, 0.5f);
                }
            }
            else
            {
                asker.animate(0.75f, asker.x, asker.y, 0.5f);
            }
        }

        // Sends a play-card message with the pending ace, its index, the chosen colour and
        // switch_turn 1. A colour is required: with null, the toString call throws inside the try
        // and only a log entry remains.
        if(sendAsk)
        {
            try
            {
                JSONObject response = new JSONObject();
                response.put("action", ClientAction.PLAY_CARD);
                response.put("serverAction", 4);
                response.put("card", GameFunctions.pendingAskAce);
                response.put("index", GameFunctions.pendingAskIndex);
                response.put("color", colorOnTable.toString());
                response.put("switch_turn", 1);

                NetworkFunctions.sendMessage(response, true);
            }
            catch(Exception e)
            {
                Utils.logE("Error sending ask card: " + e.getMessage());
                NetworkFunctions.log("error", "Error sending askers to opponent -> " + e.getMessage());
            }
        }
    }

    /**
     * Clears the flag, shrinks the underlay to 0 and slides the stake sprite back to
     * packagePositionX, both in 0.5 s; both sprites must already exist.
     */
    public static void hideAskers()
    {
        LandadexScreen.askersShowing = false;
        whiteUnderlaySprite.registerEntityModifier(new ScaleModifier(0.5f, 1, 0));

        gamePackage.registerEntityModifier(new MoveXModifier(0.5f, gamePackage.getX(), packagePositionX));
    }

    /**
     * Builds the chat widgets for a game and must run before the other chat methods, which use
     * these static sprites and the emojies list. Each call starts a new emojies list.
     */
    public static void loadChatElements()
    {
        emojies = new ArrayList<>();

        // The incoming bubble starts at scale 0 and is grown only when a message arrives.
        incomingChatContainer = new Sprite(120, 420, ResourceManager.incomingChatTextureRegion, LandadexScreen.vertexBufferObjectManager);
        incomingChatContainer.setScale(0);
        LandadexScreen.scene.attachChild(incomingChatContainer);

        int x = 710, y = 45;

        // chatOn and chatOff share one position and touch behaviour and differ only in texture;
        // toggleChat keeps exactly one of them visible.
        chatOn = new Sprite(x, y, ResourceManager.chatOnTextureRegion, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        toggleChat(true);

                        break;
                }

                return true;
            }
        };
        // Both toggles are drawn at half scale.
        chatOn.setScale(0.5f);

        chatOff = new Sprite(x, y, ResourceManager.chatOffTextureRegion, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        toggleChat(true);

                        break;
                }

                return true;
            }
        };
        chatOff.setScale(0.5f);

        // The chat button, on the theme's icon, opens or closes the emoji panel; like the other
        // touch handlers here, pressing dims it to half alpha, and releasing restores it and plays
        // the click.
        chatButton = new Sprite(755, y, ThemeFunctions.theme.chatIconTextureRegion, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        // One button serves both directions, chosen by emojiesShowing.
                        if(emojiesShowing)
                            hideEmojies();
                        else
                            showEmojiesPanel();

                        break;
                }

                return true;
            }
        };

        // The button is the only chat control both attached and registered for touches in this
        // method.
        chatButton.setScale(0.75f);
        LandadexScreen.scene.attachChild(chatButton);

        LandadexScreen.scene.registerTouchArea(chatButton);

        {
            // The panel is 80 by 300, starts at y -400, below the visible area, and fully
            // transparent; showEmojies slides it up.
            chatContainer = new Sprite(740, -400, 80, 300, ResourceManager.chatContainerTextureRegion, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(chatContainer);
            chatContainer.setAlpha(0);

            // Every emoji is a child of the panel, so its position is in panel coordinates, and
            // each is registered for touches on its own.
            for(Emojie emojie : Emojie.values())
            {
                EmojieSprite es = emojie.getSprite();
                es.setScale(0.75f);

                emojies.add(es);
                chatContainer.attachChild(es);

                LandadexScreen.scene.registerTouchArea(es);
            }

            // Called with false, this only syncs the two icons to the saved setting without
            // flipping it.
            toggleChat(false);
        }
    }

    /**
     * Flips the saved chat setting when the user touched a toggle, then shows the icon that
     * matches the current value.
     */
    private static void toggleChat(boolean touched)
    {
        Utils.log("toggleChat()");

        if(touched)
        {
            // The new value is saved under chat_enabled and a message tells the user which state
            // is now on.
            GameFunctions.chatEnabled = !GameFunctions.chatEnabled;
            Prefs.putBoolean("chat_enabled", GameFunctions.chatEnabled);
            MainMenuFunctions.showMessage(GameFunctions.chatEnabled ? "Chat enabled" : "Chat disabled", null);
        }

        // This runs whether or not touched is set, so it also brings the icons in line at load
        // time.
        chatOn.setVisible(GameFunctions.chatEnabled);
        chatOff.setVisible(!GameFunctions.chatEnabled);
    }

    static void showEmojiesPanel()
    {
        showEmojies();
    }

    /**
     * Picks the coin stack for the current stake: 200, 500, 1000, 2000 and 5000 each have a
     * texture, and any other amount keeps coins1. The sprite is the one showAskers and hideAskers
     * slide.
     */
    public static void loadPackage()
    {
        ITextureRegion tr = ResourceManager.coins1TextureRegion;

        // The table is not in order of the field names: 2000 uses coins5 and 5000 uses coins4.
        switch(GameFunctions.currentAmount)
        {
            case 200:
                tr = ResourceManager.coins1TextureRegion;
                break;
            case 500:
                tr = ResourceManager.coins2TextureRegion;
                break;
            case 1000:
                tr = ResourceManager.coins3TextureRegion;
                break;
            case 2000:
                tr = ResourceManager.coins5TextureRegion;
                break;
            case 5000:
                tr = ResourceManager.coins4TextureRegion;
                break;
        }

        gamePackage = new Sprite(packagePositionX, 240, tr, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(gamePackage);

        gamePackage.setScale(0.75f);
    }

    /**
     * Replaces the whole scene with the help image and logs a help analytics event.
     */
    public static void loadHelpPage()
    {
        // The screen type is set first, so reply callbacks that check it ignore late responses.
        LandadexScreen.setScreen(ScreenType.HELP);

        LandadexScreen.scene.clearScene();

        Sprite helpSprite = new Sprite(400, 240, ResourceManager.helpTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(helpSprite);

        LandadexScreen.mFirebaseAnalytics.logEvent("help", null);
    }

    /**
     * Opens the emoji panel, or only shows a message when chat is disabled.
     */
    private static void showEmojies()
    {
        if(!GameFunctions.chatEnabled)
        {
            MainMenuFunctions.showMessage("Chat is disabled. Enable chat first", null);
            return;
        }

        // The emojis are chosen before the slide starts, so the panel arrives already showing the
        // new set.
        contextualizeEmojies();

        // Moving from the panel's current y, rather than a fixed start, lets an open that
        // interrupts a close continue smoothly; move and fade-in both take 0.5 s.
        MoveYModifier moveModifier = new MoveYModifier(0.5f, chatContainer.getY(), CHAT_CONTAINER_Y);
        AlphaModifier alphaModifier = new AlphaModifier(0.5f, 0, 1);

        chatContainer.registerEntityModifier(new ParallelEntityModifier(moveModifier, alphaModifier));

        emojiesShowing = true;
    }

    /**
     * Closes the panel: it slides to CHAT_CONTAINER_Y minus its height, 230 - 300 = -70, in 0.4 s
     * while fading out over 0.5 s.
     */
    public static void hideEmojies()
    {
        if(!emojiesShowing)
            return;

        MoveYModifier moveModifier = new MoveYModifier(0.4f, chatContainer.getY(), CHAT_CONTAINER_Y-chatContainer.getHeight());
        AlphaModifier alphaModifier = new AlphaModifier(0.5f, 1, 0);

        chatContainer.registerEntityModifier(new ParallelEntityModifier(moveModifier, alphaModifier));

        // Only visible emojis fade; each one is scaled to 0 and hidden when its 0.3 s fade ends,
        // which leaves it as contextualizeEmojies expects.
        for(EmojieSprite emojieSprite : emojies)
        {
            if(emojieSprite.isVisible())
            {
                emojieSprite.registerEntityModifier(new AlphaModifier(0.3f, 1, 0, new IEntityModifier.IEntityModifierListener()
                {
                    @Override
                    public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity)
                    {

                    }

                    @Override
                    public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity)
                    {
                        iEntity.setScale(0);
                        iEntity.setVisible(false);
                    }
                }));
            }
        }

        emojiesShowing = false;
    }

    /**
     * Chooses four emojis for the panel, preferring those tied to the current game scenarios.
     */
    private static void contextualizeEmojies()
    {
        // This pass only logs each active scenario.
        for(GameScenario scenario : GameFunctions.getScenarios())
        {
            Utils.logE(scenario.toString());
        }

        // An emoji joins the list when its scenario equals any current scenario; the inner break
        // keeps it from being added twice.
        ArrayList<EmojieSprite> currentEmojies = new ArrayList<>();

        for(EmojieSprite es : emojies)
        {
            for(GameScenario scenario : GameFunctions.getScenarios())
            {
                if(es.emojie.scenario == scenario)
                {
                    currentEmojies.add(es);
                    break;
                }
            }
        }

        for(EmojieSprite es : emojies)
        {
            es.setVisible(false);
            es.setScale(0);
        }

        // The fill loop runs through the freshly shuffled list and skips emojis already chosen; it
        // needs at least four emojis in total, or get(i) runs past the end.
        if(currentEmojies.size() < 4) //if we have less than 4 bring in extra non contexual emojies
        {
            Collections.shuffle(emojies);

            for(int i = 0;currentEmojies.size() < 4;i++)
            {
                if(currentEmojies.contains(emojies.get(i)))//check again
                    continue;

                currentEmojies.add(emojies.get(i));
            }
        }

        // The final order is shuffled as well, so the emojis that matched don't always take the
        // lowest slots.
        Collections.shuffle(currentEmojies);

        // With more than four matches only four random ones appear; six matches leave two hidden.
        for(int i = 0;i < 4 && i < currentEmojies.size();i++)
        {
            EmojieSprite emojieSprite = currentEmojies.get(i);
            // Slots sit 70 apart inside the panel: y 50, 120, 190 and 260; x is left as it was.
            emojieSprite.setPosition(emojieSprite.getX(), i * 70 + 50);
            emojieSprite.setVisible(true);
            emojieSprite.setScale(0.75f);
            emojieSprite.setAlpha(1);
        }
    }

    /**
     * Animates a sent emoji out of the panel and sends it to the opponent.
     */
    public static void sendChat(final EmojieSprite es)
    {
        // The tapped emoji's position is in panel coordinates, so it is converted to scene
        // coordinates before a copy is attached to the scene.
        float[] position = chatContainer.convertLocalCoordinatesToSceneCoordinates(es.getX(), es.getY());

        // The sprite from getSprite is used for the flying copy at 0.6 scale, leaving the tapped
        // panel sprite where it is.
        EmojieSprite sendSprite = es.emojie.getSprite();
        sendSprite.setVisible(true);
        sendSprite.setAlpha(1);
        sendSprite.setScale(0.6f);
        sendSprite.setPosition(position[0], position[1]);

        LandadexScreen.scene.attachChild(sendSprite);

        // The copy flies to (50, 450) while fading out, both over 0.5 s, and removes itself from
        // the scene when the move ends.
        MoveModifier moveModifier = new MoveModifier(0.5f, sendSprite.getX(), sendSprite.getY(), 50, 450, new IEntityModifier.IEntityModifierListener()
        {
            @Override
            public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity)
            {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity)
            {
                LandadexScreen.scene.removeEntity(iEntity);
            }
        });

        AlphaModifier alphaModifier = new AlphaModifier(0.5f, 1, 0);

        sendSprite.registerEntityModifier(new ParallelEntityModifier(moveModifier, alphaModifier));

        // The message goes out at once rather than after the animation.
        NetworkFunctions.sendChat(es.emojie);
    }

    /**
     * Shows an emoji received from the opponent in the incoming bubble, or ignores it when chat is
     * disabled. Any failure, such as a missing emojie field, is only logged.
     */
    public static void showIncomingChat(final JSONObject gameData)
    {
        Utils.log("showIncomingChat() -> " + gameData);

        if(!GameFunctions.chatEnabled)
        {
            Utils.logE("Chat not enabled");
            return;
        }

        try
        {
            // An emoji still in the bubble from an earlier message is detached first.
            if(currentIncoming != null && currentIncoming.hasParent())
                currentIncoming.detachSelf();

            // Clearing the bubble's modifiers stops an older sequence, whose scale-out would
            // otherwise shrink the bubble over the new emoji.
            incomingChatContainer.clearEntityModifiers();

            // The emojie field holds the name of an Emojie constant.
            Emojie emojie = Emojie.valueOf(gameData.getString("emojie"));

            if(emojie != null)
            {
                Utils.log("Found emojie -> " + emojie.toString());

                EmojieSprite emojieSprite = emojie.getSprite();
                currentIncoming = emojieSprite;

                emojieSprite.setScale(1);
                emojieSprite.setVisible(true);
                emojieSprite.setAlpha(1);
                // (80, 58) is in bubble coordinates, since the emoji is attached to the bubble.
                emojieSprite.setPosition(80, 58);

                incomingChatContainer.attachChild(emojieSprite);

                // The bubble grows from 0 to 0.55 in 0.3 s, stays for 3 s, then shrinks back in
                // 0.3 s.
                float scale = 0.55f;

                ScaleModifier scaleModifierIn = new ScaleModifier(0.3f, 0, scale);
                DelayModifier delayModifier = new DelayModifier(3);
                ScaleModifier scaleModifierOut = new ScaleModifier(0.3f, scale, 0, new IEntityModifier.IEntityModifierListener()
                {
                    @Override
                    public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity)
                    {

                    }

                    @Override
                    public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity)
                    {
                        // currentIncoming is read when the shrink ends; because a newer message
                        // clears this sequence, it is then still the emoji this sequence showed.
                        currentIncoming.detachSelf();
                    }
                });

                incomingChatContainer.registerEntityModifier(new SequenceEntityModifier(scaleModifierIn, delayModifier, scaleModifierOut));
            }
            else
            {
                Utils.logE("Failed to find emojie");
            }

            // The message sound plays once the emoji lookup has succeeded and the bubble has been
            // set up.
            LandadexScreen.playSound(ResourceManager.messageSound);
        }
        catch(Exception e)
        {
            Utils.logE("Error showing incoming chat -> " + e.getMessage());
        }
    }

    /**
     * Reply handler for the game list, which the refresh timer asks for again and again while the
     * lobby is open.
     */
    public static void loadOnlinePlayers(JSONArray players)
    {
        // Replies that arrive after the lobby has been left are dropped.
        if(LandadexScreen.getScreen() != ScreenType.NETWORK_MENU)
            return;

        ArrayList<Player> playerList = Utils.getPlayersFromJSON(players);

        scroller.addPlayers(playerList, "No players online");

        LandadexScreen.scene.removeEntity(loader);

        // The one-time tap-a-player tip is offered only when at least one player is listed.
        if(players.length() > 0)
        {
            CommonGameFunctions.showTip("Tap on a player to send a game request", 400, 350, 280, 100, "tap_player_to_play", null);
        }
    }

    /**
     * Reply handler for the champions list.
     */
    public static void loadChampions(JSONObject gameData)
    {
        if(LandadexScreen.getScreen() != ScreenType.CHAMPIONS)
            return;

        try
        {
            JSONArray players = gameData.getJSONArray("players");
            // Without a rank field the rank is 0.
            int myRank = gameData.optInt("rank", 0);
            // The rank is saved so the next visit can show it before its own reply arrives. A
            // missing players array jumps to the catch first, leaving the loader running and the
            // rank text unchanged.
            Prefs.putInt("my_rank", myRank);

            ArrayList<Player> playerList = Utils.getChampionsFromJSON(players);

            scroller.addChampions(playerList, "No champions right now");

            LandadexScreen.scene.removeEntity(loader);

            rankText.setText("My Rank: " + myRank);
        }
        catch(JSONException e)
        {
            Utils.logE("Error loading champions -> " + e.getMessage());
        }
    }

    /**
     * Shows a one-time hint box of the given size at (x, y). Tapping the box or its text closes it
     * through removeTip. Errors while building it are only logged.
     */
    public static void showTip(String tip, int x, int y, int width, int height, String tag, String requiredTag)
    {
        try
        {
            // Each tag is remembered in preferences as tip_shown_ plus the tag.
            if(Prefs.getBoolean("tip_shown_" + tag, false))
                return;

            // a tip may wait until another tip has been seen
            if(!TextUtils.isEmpty(requiredTag) && !Prefs.getBoolean("tip_shown_" + requiredTag, false))
                return;

            // Only one tip is shown at a time; any current tip is removed first and counts as
            // seen.
            removeTip();

            // The box and its text are separate touch areas with the same close behaviour, so a
            // tap on either closes it.
            tipSprite = new TagSprite(x, y, width, height, ResourceManager.tipBackgroundTextureRegion)
            {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                {
                    int action = pSceneTouchEvent.getAction();

                    switch(action)
                    {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;

                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);

                            removeTip();

                            break;
                    }

                    return true;
                }
            };

            LandadexScreen.scene.attachChild(tipSprite);
            LandadexScreen.scene.registerTouchArea(tipSprite);

            // The text is a child of the box, so its position is in box coordinates. A 200 by 100
            // box puts it at (100, 40) and wraps it at 140 units.
            Text tipText = new Text(width / 2, height / 2 - 10, ResourceManager.whiteFontSmall, tip, new TextOptions(AutoWrap.WORDS, width - 60, HorizontalAlign.LEFT, 0), LandadexScreen.vertexBufferObjectManager)
            {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                {
                    int action = pSceneTouchEvent.getAction();

                    switch(action)
                    {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;

                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);

                            removeTip();

                            break;
                    }

                    return true;
                }
            };
            // Attaching the text to the box means removing the box takes the text with it.
            tipSprite.attachChild(tipText);

            LandadexScreen.scene.registerTouchArea(tipText);

            // The full preference key is stored on the box so removeTip can flag it without being
            // given the tag.
            tipSprite.setTag("tip_shown_" + tag);
        }
        catch(Exception e)
        {
            Utils.logE("Error showing tip -> " + e.getMessage());
        }
    }

    /**
     * Closes the current tip and flags it as seen.
     */
    public static void removeTip()
    {
        if(tipSprite != null && tipSprite.hasParent())
        {
            // remember that this tip has been seen
            Prefs.putBoolean(tipSprite.stringTag, true);

            // A tip that no longer has a parent is neither flagged nor removed, so it can show
            // again later.
            LandadexScreen.scene.removeEntity(tipSprite);
        }
    }

    /**
     * Prepares the network indicators at x 25 and the given y, both hidden at 0.4 scale.
     */
    public static void loadNetworkSignals(int y)
    {
        networkOn = new Sprite(25, y, ResourceManager.networkOnTextureRegion, LandadexScreen.vertexBufferObjectManager);
        networkOff = new Sprite(25, y, ResourceManager.networkOffTextureRegion, LandadexScreen.vertexBufferObjectManager);
        networkOn.setScale(0.4f);
        networkOff.setScale(0.4f);

        networkOff.setVisible(false);
        networkOn.setVisible(false);

        LandadexScreen.scene.attachChild(networkOn);
        LandadexScreen.scene.attachChild(networkOff);

        networkWarning = new Sprite(400, 240, ResourceManager.networkWarningTextureRegion, LandadexScreen.vertexBufferObjectManager);
        // The warning is turned -90 degrees and is not attached until showNetworkWarning runs.
        networkWarning.setRotation(-90);

        AlphaModifier alphaModifier1 = new AlphaModifier(1, 1, 0.5f);
        AlphaModifier alphaModifier2 = new AlphaModifier(1, 0.5f, 1);

        // The loop fades from 0.5 up to 1, then back to 0.5, one second each.
        SequenceEntityModifier sequenceEntityModifier = new SequenceEntityModifier(alphaModifier2, alphaModifier1);

        networkWarningAnimator = new LoopEntityModifier(sequenceEntityModifier);
    }

    /**
     * Shows the pulsing network warning above everything, unless show_network_warning is false;
     * the setting defaults to true.
     */
    public static void showNetworkWarning()
    {
        if(!Prefs.getBoolean("show_network_warning", true))
            return;

        // Removing first means the sprite is never attached twice and the shared pulse is never
        // registered twice.
        removeNetworkWarning();

        if(networkWarning != null)
        {
            NetworkFunctions.log("warning", "showNetworkWarning()");

            // Taking the next highestZ draws it above all entities that used the counter before
            // it.
            networkWarning.setZIndex(++LandadexScreen.scene.highestZ);
            LandadexScreen.scene.attachChild(networkWarning);

            networkWarning.registerEntityModifier(networkWarningAnimator);
        }
    }

    /**
     * Stops the pulse and detaches the warning; once it is detached, further calls do nothing.
     */
    public static void removeNetworkWarning()
    {
        if(networkWarning != null && networkWarning.hasParent())
        {
            // The same modifier object is reused on every show, so it must be unregistered each
            // time.
            networkWarning.unregisterEntityModifier(networkWarningAnimator);
            networkWarning.detachSelf();
        }
    }

    /**
     * Creates a new pause scene as a child of the main scene. Callers attach their content to it
     * and then call showPauseScene.
     */
    public static void initializePauseScene()
    {
        pauseSceneShowing = true;

        // Any earlier child scene is dropped, so only one pause scene exists at a time.
        LandadexScreen.scene.clearChildScene();

        LandadexScreen.pauseScene = new Scene();
        // Touches are tested front to back, so the topmost button gets the tap first.
        LandadexScreen.pauseScene.setOnAreaTouchTraversalBackToFront();
        LandadexScreen.pauseScene.setBackgroundEnabled(false);

        overlay = new Sprite(400, 240, 800, 480, ResourceManager.accountOverlayTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(overlay);

        // The main scene is still drawn underneath, but its updates and touches stop while this
        // child scene is set.
        LandadexScreen.scene.setChildScene(LandadexScreen.pauseScene, false, true, true);

        // The 800 by 480 overlay starts at scale 0 and is grown by showPauseScene.
        overlay.setScale(0);
    }

    /**
     * Only the shared overlay grows, in 0.3 s; content the caller attached appears at full size at
     * once.
     */
    public static void showPauseScene()
    {
        overlay.registerEntityModifier(new ScaleModifier(0.3f, 0, 1));
    }

    /**
     * Shrinks the overlay in 0.3 s and removes the whole child scene when that ends.
     */
    public static void hidePauseScene()
    {
        pauseSceneShowing = false;

        // The pause content stays on screen until the animation finishes, even though the flag is
        // already false.
        overlay.registerEntityModifier(new ScaleModifier(0.3f, 1, 0, new IEntityModifier.IEntityModifierListener()
        {
            @Override
            public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity)
            {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity)
            {
                // Removing the child scene here gives touches and updates back to the main scene.
                LandadexScreen.scene.clearChildScene();
            }
        }));
    }

    /**
     * Pops up a message with a CLOSE button on a new pause scene.
     */
    public static void showPopupNotification(String notification, final boolean reloadMainMenu)
    {
        CommonGameFunctions.initializePauseScene();

        Sprite overlay = new Sprite(400, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(overlay);
        overlay.setScale(0.75f);

        // The message wraps by words within 440 units and is centred.
        Text messageText = new Text(400, 300, ResourceManager.white24, notification, new TextOptions(AutoWrap.WORDS, 440, HorizontalAlign.CENTER, 0), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(messageText);

        Text closeText = new Text(400, 180, ResourceManager.gameOverLostTitleFont, "CLOSE", LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        hidePauseScene();

                        // The main menu is rebuilt only if asked and only if the user is still on
                        // it.
                        if(reloadMainMenu && LandadexScreen.getScreen() == ScreenType.MAIN_MENU)
                            MainMenuFunctions.showMainMenu();

                        break;
                }

                return true;
            }
        };
        LandadexScreen.pauseScene.attachChild(closeText);
        LandadexScreen.pauseScene.registerTouchArea(closeText);
        closeText.setScale(0.75f);

        showPauseScene();
    }

    /**
     * Builds the champions screen and sends the request that loadChampions answers, using the
     * scroller, loader and rankText set up here.
     */
    public static void showChampionsScreen()
    {
        LandadexScreen.setScreen(ScreenType.CHAMPIONS);

        LandadexScreen.scene.clearScene();

        Sprite overlay = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(overlay));

        // The frame added next is attached after the scroller, so it draws over the list.
        scroller = new VerticalScroller(400, 320, 400, 360);
        LandadexScreen.scene.attachChild(scroller);
        LandadexScreen.scene.registerTouchArea(scroller);

        overlay = new Sprite(400, 240, ResourceManager.onlinePlayersBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(overlay);

        // A dark 280 by 60 bar behind the title.
        Rectangle rect = new Rectangle(400, 380, 280, 60, LandadexScreen.vertexBufferObjectManager);
        rect.setColor(android.graphics.Color.parseColor("#303030"));
        LandadexScreen.scene.attachChild(rect);

        // The title text comes from champions_title_label and defaults to a monthly title.
        Text text = new Text(400, 380, ResourceManager.greenFontMedium, Prefs.getString("champions_title_label", "Champions this Month"), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(text);

        addLoader(400, 160);

        // rankText shows the last saved rank until the reply arrives, and is created with room for
        // 50 characters, the most setText can hold later.
        rankText = new Text(720, 40, ResourceManager.leaderBoardListFont, "My Rank: " + Prefs.getInt("my_rank", 0), 50, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(rankText);

        // The request goes out only after every widget its reply needs exists.
        NetworkFunctions.getChampions();

        LandadexScreen.mFirebaseAnalytics.logEvent("load_champions", null);
    }

    /**
     * Ends a game: it sets the screen type and gameOver flag, hides the network warning, may
     * schedule a log upload, resets the game id and handles the winnings. It then shows a summary
     * on a pause scene with replay and menu buttons, and finally requests fresh player data.
     */
    public static void showGameOver(boolean win, boolean timeout)
    {
        Utils.logE("gameOver() -> " + win);
        LandadexScreen.setScreen(ScreenType.GAME_OVER);

        LandadexScreen.gameOver = true;
        NetworkFunctions.log("info", "gameOver() -> win: " + win + ", timeout: " + timeout);

        removeNetworkWarning();

        // A log upload job is scheduled to run at once only when upload_logs_after_game is set.
        if(Prefs.getBoolean("upload_logs_after_game", false))
        {
            new JobRequest.Builder("UPLOAD_LOGS").startNow().build().schedule();
        }

        // Game id 0 marks that no game is running.
        GameFunctions.setGameId(0);

        // Only wins send the stake to analytics.
        if(win)
        {
            Bundle bundle = new Bundle();
            bundle.putString("amount", Integer.toString(GameFunctions.currentAmount));

            LandadexScreen.mFirebaseAnalytics.logEvent("game", bundle);
        }

        // The pause scene is created before the balance changes, so every text below is attached
        // to it.
        initializePauseScene();

        if(win)
        {
            // A win adds twice the stake to the local balance: a 1000 stake adds 2000. A loss
            // leaves the local balance unchanged.
            Statistics.saveBalance(Statistics.getBalance() + (GameFunctions.currentAmount * 2));
        }

        Sprite overlay = new Sprite(400, 240, 410, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(overlay);

        Font winFont, lostFont;
        String winText = "You Won!", lostText = "You lost";
        float y = 330;

        // A timeout loss is titled Timeout; a timeout flag on a win doesn't change the title.
        if(!win && timeout)
        {
            winText = lostText = "Timeout";
        }

        winFont = ResourceManager.gameOverWinTitleFont;
        lostFont = ResourceManager.gameOverLostTitleFont;

        // Title font and text both follow the result.
        Text text = new Text(400, y, win ? winFont : lostFont, win ? winText : lostText, LandadexScreen.vertexBufferObjectManager);
        text.setScale(0.75f);
        LandadexScreen.pauseScene.attachChild(text);

        Font textFont = win ? ResourceManager.greenFontMedium : ResourceManager.redFontMedium;
        float amountPosition = win ? 560f : 560f;
        float amountX = 240f;

        // Each row steps y down: title at 330, Amount at 285, Service Fees at 255, Balance at 225.
        // Labels are left-anchored at x 240 and values right-anchored at x 560.
        text = new Text(amountX, y -= 45, ResourceManager.updateFont, "Amount", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(0);
        LandadexScreen.pauseScene.attachChild(text);

        String amountText = "UGX " + Utils.getFormattedPrice(GameFunctions.currentAmount);

        // A loss shows the stake with a minus sign in red; a win shows it in green.
        if(!win)
            amountText = "UGX -" + Utils.getFormattedPrice(GameFunctions.currentAmount);

        text = new Text(amountPosition, y, textFont, amountText, LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        LandadexScreen.pauseScene.attachChild(text);

        // Fees are worked out from the stake by Utils and always shown as a deduction.
        int fees = Utils.getServiceFees(GameFunctions.currentAmount);

        text = new Text(amountX, y -= 30, ResourceManager.updateFont, "Service Fees", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(0);
        LandadexScreen.pauseScene.attachChild(text);

        amountText = "UGX -" + Utils.getFormattedPrice(fees);

        text = new Text(amountPosition, y, ResourceManager.redFontMedium, amountText, LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        LandadexScreen.pauseScene.attachChild(text);

        text = new Text(amountX, y -= 30, ResourceManager.updateFont, "Balance", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(0);
        LandadexScreen.pauseScene.attachChild(text);

        // The balance is read after the credit above, so on a win it already includes the payout.
        amountText = "UGX " + Utils.getFormattedPrice(Statistics.getBalance());

        text = new Text(amountPosition, y, ResourceManager.greenFontMedium, amountText, LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        LandadexScreen.pauseScene.attachChild(text);

        Sprite replayText = new Sprite(400, 160, ResourceManager.replayTextureRegion, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        // Replay sends a new request to the same opponent for the same stake.
                        NetworkFunctions.sendGameRequest(NetworkFunctions.getOpponent(), GameFunctions.currentAmount, false);

                        break;
                }

                return true;
            }
        };
        replayText.setScale(1.25f);
        LandadexScreen.pauseScene.attachChild(replayText);
        LandadexScreen.pauseScene.registerTouchArea(replayText);

        // The second button leads to the lobby at the saved game amount; it starts hidden and
        // transparent.
        final Sprite mainMenuText = new Sprite(400, 50, ResourceManager.menuButtonTextureRegion, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        // showOnlinePlayersScreen may still lower the amount if the balance no
                        // longer covers it.
                        CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());

                        break;
                }

                return true;
            }
        };
        mainMenuText.setScale(0.75f);
        // Alpha 0 plus invisible keeps it from being seen or tapped until the 2 s timer shows it
        // and fades it in over 0.5 s.
        mainMenuText.setAlpha(0);
        mainMenuText.setVisible(false);
        LandadexScreen.pauseScene.attachChild(mainMenuText);
        LandadexScreen.pauseScene.registerTouchArea(mainMenuText);

        // the menu button fades in after a delay
        LandadexScreen.pauseScene.registerUpdateHandler(new TimerHandler(2, new ITimerCallback()
        {
            @Override
            public void onTimePassed(TimerHandler timerHandler)
            {
                mainMenuText.setVisible(true);
                mainMenuText.registerEntityModifier(new AlphaModifier(0.5f, 0, 1));
            }
        }));

        // Only the overlay animates in; the texts and buttons are already at full size.
        showPauseScene();

        // The data is requested after the screen is built, as the last step.
        NetworkFunctions.getPlayerData();
    }

    /**
     * Shows a loss stored under lost_game, a JSON object with amount and balance. The stored
     * balance is shown as it is, not recomputed.
     */
    public static void showPendingGameLoss()
    {
        try
        {
            // Nothing is shown when the key is missing or empty.
            String lostGame = Prefs.getString("lost_game", null);

            if(!TextUtils.isEmpty(lostGame))
            {
                // A malformed entry throws here, skips the removal at the end and stays stored.
                JSONObject gameData = new JSONObject(lostGame);
                int amount = gameData.getInt("amount");
                int balance = gameData.getInt("balance");

                // This summary always uses the Timeout title and red figures, with rows at y 275,
                // 245 and 215.
                initializePauseScene();

                Sprite overlay = new Sprite(400, 240, 410, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
                LandadexScreen.pauseScene.attachChild(overlay);

                Text text = new Text(400, 320, ResourceManager.gameOverLostTitleFont, "Timeout", LandadexScreen.vertexBufferObjectManager);
                LandadexScreen.pauseScene.attachChild(text);

                float amountPosition = 560f;
                float amountX = 240f;
                float y = 275;

                text = new Text(amountX, y, ResourceManager.updateFont, "Amount", LandadexScreen.vertexBufferObjectManager);
                text.setAnchorCenterX(0);
                LandadexScreen.pauseScene.attachChild(text);

                text = new Text(amountPosition, y, ResourceManager.redFontMedium, "UGX " + Utils.getFormattedPrice(amount), LandadexScreen.vertexBufferObjectManager);
                text.setAnchorCenterX(1);
                LandadexScreen.pauseScene.attachChild(text);

                int fees = Utils.getServiceFees(amount);

                text = new Text(amountX, y -= 30, ResourceManager.updateFont, "Service Fees", LandadexScreen.vertexBufferObjectManager);
                text.setAnchorCenterX(0);
                LandadexScreen.pauseScene.attachChild(text);

                text = new Text(amountPosition, y, ResourceManager.redFontMedium, "UGX -" + Utils.getFormattedPrice(fees), LandadexScreen.vertexBufferObjectManager);
                text.setAnchorCenterX(1);
                LandadexScreen.pauseScene.attachChild(text);

                text = new Text(amountX, y -= 30, ResourceManager.updateFont, "Balance", LandadexScreen.vertexBufferObjectManager);
                text.setAnchorCenterX(0);
                LandadexScreen.pauseScene.attachChild(text);

                text = new Text(amountPosition, y, ResourceManager.greenFontMedium, "UGX " + Utils.getFormattedPrice(balance), LandadexScreen.vertexBufferObjectManager);
                text.setAnchorCenterX(1);
                LandadexScreen.pauseScene.attachChild(text);

                Sprite mainMenuButton = new Sprite(400, 50, ResourceManager.menuButtonTextureRegion, LandadexScreen.vertexBufferObjectManager)
                {
                    @Override
                    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                    {
                        int action = pSceneTouchEvent.getAction();

                        switch(action)
                        {
                            case TouchEvent.ACTION_DOWN:
                                setAlpha(0.5f);
                                break;

                            case TouchEvent.ACTION_UP:
                                LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                                setAlpha(1);

                                // The menu button clears the key again before going to the main
                                // menu.
                                Prefs.remove("lost_game");
                                MainMenuFunctions.showMainMenu();

                                break;
                        }

                        return true;
                    }
                };
                LandadexScreen.pauseScene.attachChild(mainMenuButton);
                LandadexScreen.pauseScene.registerTouchArea(mainMenuButton);

                LandadexScreen.playSound(ResourceManager.youLoseSound);

                showPauseScene();
            }

            // The key is cleared once the screen is up, or straight away when nothing was stored.
            Prefs.remove("lost_game");
        }
        catch(Exception e)
        {
            Utils.logE("Error displaying lost game -> " + e.getMessage());
        }
    }

    /**
     * Enters the lobby for a stake. If the balance does not cover amount, the saved game amount is
     * used instead; asking for 5000 with too little balance falls back to the last stake.
     */
    public static void showOnlinePlayersScreen(final int amount)
    {
        int requiredBalance = Utils.getRequiredBalance(amount);
        int currentBalance = Statistics.getBalance();

        // fall back to the last game amount when the balance is too low
        int gameAmount = requiredBalance > currentBalance ? Statistics.getCurrentGameAmount() : amount;

        // The scene is cleared before going online, so nothing from the last screen lingers while
        // the request runs.
        LandadexScreen.scene.clearScene();

        Statistics.setCurrentGameAmount(gameAmount);
        // The chosen stake is saved and announced before the screen is built; loadPackage later
        // reads the same value through currentAmount.
        NetworkFunctions.goOnline(gameAmount);

        LandadexScreen.setScreen(ScreenType.NETWORK_MENU);

        // The screen type changes before currentAmount does, so replies that check for the lobby
        // can arrive as soon as the request is out.
        GameFunctions.currentAmount = gameAmount;

        Sprite overlay = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(overlay));

        scroller = new VerticalScroller(400, 320, 400, 360);
        LandadexScreen.scene.attachChild(scroller);
        LandadexScreen.scene.registerTouchArea(scroller);

        overlay = new Sprite(400, 240, ResourceManager.onlinePlayersBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(overlay);

        // The first list request is sent once the scroller exists; the loader is added right after
        // it.
        NetworkFunctions.getGameList();

        addLoader(400, 160);

        ITextureRegion tr = null;

        // Only the five known stakes have a playing-for label; any other amount leaves tr null.
        switch(gameAmount)
        {
            case 200:
                tr = ResourceManager.playingfor200TextureRegion;
                break;
            case 500:
                tr = ResourceManager.playingfor500TextureRegion;
                break;
            case 1000:
                tr = ResourceManager.playingfor1000TextureRegion;
                break;
            case 2000:
                tr = ResourceManager.playingfor2000TextureRegion;
                break;
            case 5000:
                tr = ResourceManager.playingfor5000TextureRegion;
                break;
        }

        // The Pair sprite and its label both open the pairing dialog.
        Sprite pairButton = new Sprite(40, 390, ResourceManager.pairTextureRegion, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        // Android dialogs must be built on the UI thread, so the touch handler
                        // posts the call with runOnUiThread.
                        LandadexScreen.gs.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MainMenuFunctions.showPairDialog();
                            }
                        });

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(pairButton);
        LandadexScreen.scene.registerTouchArea(pairButton);

        Text pairText = new Text(40, 350, ResourceManager.leaderBoardListFont, "Pair", LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        LandadexScreen.gs.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MainMenuFunctions.showPairDialog();
                            }
                        });

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(pairText);
        LandadexScreen.scene.registerTouchArea(pairText);

        // The playing-for label sits beside the Pair button.
        overlay = new Sprite(170, 350, tr, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(overlay);

        // The fees image is turned 90 degrees.
        overlay = new Sprite(80, 120, ResourceManager.feesTextureRegion, LandadexScreen.vertexBufferObjectManager);
        overlay.setRotation(90);
        LandadexScreen.scene.attachChild(overlay);

        Sprite walletIcon = new Sprite(75, 450, ResourceManager.balanceBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        walletIcon.setScale(0.45f);
        LandadexScreen.scene.attachChild(walletIcon);

        Text balanceText = new Text(75, 450, ResourceManager.whiteFontSmall, "BAL: UGX " + Utils.getFormattedPrice(currentBalance), LandadexScreen.vertexBufferObjectManager);
        balanceText.setScale(0.8f);
        LandadexScreen.scene.attachChild(balanceText);

        ITextureRegion bonusIconTextureRegion = ResourceManager.bonusesTextureRegion;

        // The daily icon is used only when bonus_period equals Today, ignoring case; any other
        // value, including the default, keeps the regular icon.
        if(Prefs.getString("bonus_period", "This Week").equalsIgnoreCase("Today"))
        {
            bonusIconTextureRegion = ResourceManager.dailyBonusesTextureRegion;
        }

        Sprite trophy = new Sprite(710, 365, bonusIconTextureRegion, LandadexScreen.vertexBufferObjectManager);
        trophy.setScale(0.6f);
        LandadexScreen.scene.attachChild(trophy);

        // The ranking lines are the same ones the settings screen shows.
        showPosition();

        // Starting the timer last means its first tick finds the lobby screen already set.
        startRefreshingGameLists();
    }

    /**
     * Unregisters the refresh timer if one was created; the field keeps the old handler, so a
     * second call just unregisters it again.
     */
    public static void stopRefreshingGameLists()
    {
        Utils.log("stopRefreshingGameLists()");

        if(gameListRefreshHandler != null)
        {
            LandadexScreen.scene.unregisterUpdateHandler(gameListRefreshHandler);
        }
    }

    /**
     * Replaces any running refresh with a new repeating timer.
     */
    private static void startRefreshingGameLists()
    {
        Utils.log("startRefreshingGameLists()");

        stopRefreshingGameLists();

        // The period comes from refresh_game_list_interval and is 5 s if that was never set.
        double delay = Prefs.getDouble("refresh_game_list_interval", 5);

        gameListRefreshHandler = new TimerHandler((float)delay, true, new ITimerCallback()
        {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler)
            {
                // Each tick checks the screen first: once the lobby is left or the activity is
                // hidden, the timer stops for good and must be started again by reopening the
                // lobby.
                if(LandadexScreen.getScreen() != ScreenType.NETWORK_MENU || !LandadexScreen.isActivityVisible)
                {
                    stopRefreshingGameLists();
                    return;
                }

                NetworkFunctions.getGameList();
            }
        });

        // The timer lives on the main scene, so stopRefreshingGameLists must unregister it from
        // the same scene.
        LandadexScreen.scene.registerUpdateHandler(gameListRefreshHandler);
    }

    /**
     * Builds the account settings screen. Its widgets include the balance and tappable nickname,
     * PIN and phone fields that open dialogs on the UI thread. It also shows a VERIFY link, an
     * optional statement button and six avatar choices with a tick, plus version, account id,
     * bonus icon, optional group chat link and ranking lines. It sets nicknameText, phoneText and
     * verifyText, which the dialogs write to later.
     */
    public static void showSettingsScreen()
    {
        // The screen type is set before clearing, as on the other screens.
        LandadexScreen.setScreen(ScreenType.CUSTOMIZE);

        LandadexScreen.scene.clearScene();

        LandadexScreen.mFirebaseAnalytics.logEvent("account_menu", null);

        String pendingPhone = Statistics.getPendingPhone();
        String phone = Statistics.getPhone();

        // A pending number, if any, is shown in place of the saved one.
        if(!TextUtils.isEmpty(pendingPhone))
        {
            phone = pendingPhone;
        }

        Sprite overlay = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(overlay));

        overlay = new Sprite(400, 290, ResourceManager.settingBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(overlay);

        Sprite walletIcon = new Sprite(75, 450, ResourceManager.balanceBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        walletIcon.setScale(0.45f);
        LandadexScreen.scene.attachChild(walletIcon);

        Text balanceText = new Text(75, 450, ResourceManager.whiteFontSmall, "BAL: UGX " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        balanceText.setScale(0.8f);
        LandadexScreen.scene.attachChild(balanceText);

        // Tapping the nickname opens the nickname dialog on the UI thread.
        nicknameText = new Text(398, 348, ResourceManager.whiteFontSmall, Statistics.getNickname(), LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        // Touch handlers don't run on the UI thread, so the dialog is posted
                        // there.
                        LandadexScreen.gs.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                openNicknameDialog();
                            }
                        });

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(nicknameText);
        LandadexScreen.scene.registerTouchArea(nicknameText);

        // The PIN itself is never shown; the masked text only opens the PIN dialog.
        Text passwordText = new Text(398, 294, ResourceManager.whiteFontSmall, "****", LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        LandadexScreen.gs.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showPinDialog();
                            }
                        });

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(passwordText);
        LandadexScreen.scene.registerTouchArea(passwordText);

        // Without a number a placeholder of twelve zeros is shown; otherwise the number is
        // formatted.
        String numberToShow = phone;

        if(TextUtils.isEmpty(numberToShow))
            numberToShow = "000000000000";
        else
            numberToShow = Utils.formatPhoneNumber(numberToShow);

        // Room for 15 characters is reserved because the phone dialogs later call setText on this
        // object.
        phoneText = new Text(398, 240, ResourceManager.whiteFontSmall, numberToShow, 15, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        LandadexScreen.gs.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showPhoneDialog(false);
                            }
                        });

                        break;
                }

                return true;
            }
        };

        LandadexScreen.scene.attachChild(phoneText);
        LandadexScreen.scene.registerTouchArea(phoneText);

        // The VERIFY link opens the verification dialog on the UI thread.
        verifyText = new Text(520, 240, ResourceManager.greenFontMedium, "VERIFY", LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        LandadexScreen.gs.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showPhoneVerificationDialog();
                            }
                        });

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(verifyText);
        LandadexScreen.scene.registerTouchArea(verifyText);

        // VERIFY is visible only while a pending number exists.
        verifyText.setVisible(!TextUtils.isEmpty(pendingPhone));

        // The statement button appears only when show_statement_button is set; it defaults to
        // false.
        if(Prefs.getBoolean("show_statement_button", false))
        {
            Sprite statementButton = new Sprite(680, 420, ResourceManager.statementButtonTextureRegion, LandadexScreen.vertexBufferObjectManager)
            {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                {
                    int action = pSceneTouchEvent.getAction();

                    switch(action)
                    {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;

                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);

                            showAccountStatementScreen();

                            break;
                    }

                    return true;
                }
            };

            LandadexScreen.scene.attachChild(statementButton);
            LandadexScreen.scene.registerTouchArea(statementButton);
        }

        // Six avatars in two rows of three (x 300, 400, 500 at y 150 and 60). Each carries its
        // number as its tag, which saveAvatarSelection saves, so tag and texture must stay
        // matched.
        Sprite avatar1Container = new Sprite(300, 150, ResourceManager.avatarTextureRegion1, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        // A tap saves the avatar and also registers again with the server.
                        saveAvatarSelection(this, true);

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatar1Container);
        avatar1Container.setScale(0.75f);
        // The tag is the avatar number that is saved.
        avatar1Container.setTag(1);
        LandadexScreen.scene.registerTouchArea(avatar1Container);

        Sprite avatar2Container = new Sprite(400, 150, ResourceManager.avatarTextureRegion2, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        saveAvatarSelection(this, true);

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatar2Container);
        avatar2Container.setScale(0.75f);
        avatar2Container.setTag(2);
        LandadexScreen.scene.registerTouchArea(avatar2Container);

        Sprite avatar3Container = new Sprite(500, 150, ResourceManager.avatarTextureRegion3, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        saveAvatarSelection(this, true);

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatar3Container);
        avatar3Container.setScale(0.75f);
        avatar3Container.setTag(3);
        LandadexScreen.scene.registerTouchArea(avatar3Container);

        Sprite avatar4Container = new Sprite(300, 60, ResourceManager.avatarTextureRegion4, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        saveAvatarSelection(this, true);

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatar4Container);
        avatar4Container.setScale(0.75f);
        avatar4Container.setTag(4);
        LandadexScreen.scene.registerTouchArea(avatar4Container);

        Sprite avatar5Container = new Sprite(400, 60, ResourceManager.avatarTextureRegion5, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        saveAvatarSelection(this, true);

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatar5Container);
        avatar5Container.setScale(0.75f);
        avatar5Container.setTag(5);
        LandadexScreen.scene.registerTouchArea(avatar5Container);

        Sprite avatar6Container = new Sprite(500, 60, ResourceManager.avatarTextureRegion6, LandadexScreen.vertexBufferObjectManager)
        {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
            {
                int action = pSceneTouchEvent.getAction();

                switch(action)
                {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;

                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);

                        saveAvatarSelection(this, true);

                        break;
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatar6Container);
        avatar6Container.setScale(0.75f);
        avatar6Container.setTag(6);
        LandadexScreen.scene.registerTouchArea(avatar6Container);

        // The tick starts at the screen centre and is moved next to the chosen avatar.
        tick = new Sprite(400, 240, ResourceManager.tickTextureRegion, LandadexScreen.vertexBufferObjectManager);
        tick.setScale(0.5f);
        LandadexScreen.scene.attachChild(tick);

        // Any saved number outside 1 to 6 keeps this default, avatar 1.
        Sprite avatarContainer = avatar1Container;

        int avatarID = Statistics.getAvatar();

        switch(avatarID)
        {
            case 1:
                avatarContainer = avatar1Container;
                break;

            case 2:
                avatarContainer = avatar2Container;
                break;

            case 3:
                avatarContainer = avatar3Container;
                break;

            case 4:
                avatarContainer = avatar4Container;
                break;

            case 5:
                avatarContainer = avatar5Container;
                break;

            case 6:
                avatarContainer = avatar6Container;
                break;
        }

        // The initial placement only moves the tick; it makes no server call.
        saveAvatarSelection(avatarContainer, false);

        // Version and account id are left-anchored at x 10.
        Text versionText = new Text(10, 80, ResourceManager.leaderBoardListFont, "Version: " + Utils.getVersionCode(LandadexScreen.gs), LandadexScreen.vertexBufferObjectManager);
        versionText.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(versionText);

        Text accountID = new Text(10, 50, ResourceManager.leaderBoardListFont, "ACCOUNT ID: " + Statistics.getID(), LandadexScreen.vertexBufferObjectManager);
        accountID.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(accountID);

        ITextureRegion bonusIconTextureRegion = ResourceManager.bonusesTextureRegion;

        if(Prefs.getString("bonus_period", "This Week").equalsIgnoreCase("Today"))
        {
            bonusIconTextureRegion = ResourceManager.dailyBonusesTextureRegion;
        }

        Sprite trophy = new Sprite(710, 365, bonusIconTextureRegion, LandadexScreen.vertexBufferObjectManager);
        trophy.setScale(0.6f);
        LandadexScreen.scene.attachChild(trophy);

        // Read once when the screen is built; the touch handler uses this captured value.
        final String groupChatLink = Prefs.getString("whatsapp_group_chat_link", null);

        // The group chat icon appears only when a link is configured.
        if(!TextUtils.isEmpty(groupChatLink))
        {
            Sprite whatsappIconSprite = new Sprite(85, 400, ResourceManager.whatsappGroupChatTextureRegion, LandadexScreen.vertexBufferObjectManager)
            {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                {
                    int action = pSceneTouchEvent.getAction();

                    switch(action)
                    {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;

                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);

                            openWhatsappGroupChatLink(groupChatLink);

                            break;
                    }

                    return true;
                }
            };
            whatsappIconSprite.setScale(0.45f);
            LandadexScreen.scene.attachChild(whatsappIconSprite);

            LandadexScreen.scene.registerTouchArea(whatsappIconSprite);
        }

        // Ranking lines are drawn last.
        showPosition();
    }

    /**
     * Draws ranking lines right-aligned at x 790 from values cached in preferences.
     */
    private static void showPosition()
    {
        // Each value defaults to N/A when it was never stored.
        String position = Prefs.getString("position", "N/A");

        Text positionText = new Text(790, 80, ResourceManager.leaderBoardListFont, "Position: " + position, LandadexScreen.vertexBufferObjectManager);
        positionText.setAnchorCenterX(1);
        LandadexScreen.scene.attachChild(positionText);

        String gamesToNext = Prefs.getString("games_to_next", "N/A");
        String gamesFromBehind = Prefs.getString("games_from_behind", "N/A");

        // If position is not a whole number, both neighbours stay 0. In that case the games-to
        // line is hidden and the games-from line reads #0.
        int nextPosition = 0, behindPosition = 0;

        try
        {
            nextPosition = Integer.parseInt(position) - 1;
            behindPosition = Integer.parseInt(position) + 1;
        }
        catch(Exception e)
        {

        }

        // Position 3 shows 'Games to #2' and 'Games from #4'; position 1 hides the first line
        // because its neighbour would be 0.
        if(nextPosition > 0)
        {
            Text positionText2 = new Text(790, 60, ResourceManager.leaderBoardListFont, "Games to #" + nextPosition + ": " + gamesToNext, LandadexScreen.vertexBufferObjectManager);
            positionText2.setAnchorCenterX(1);
            LandadexScreen.scene.attachChild(positionText2);
        }

        // This line is always drawn, whatever the position.
        Text positionText1 = new Text(790, 40, ResourceManager.leaderBoardListFont, "Games from #" + behindPosition + ": " + gamesFromBehind, LandadexScreen.vertexBufferObjectManager);
        positionText1.setAnchorCenterX(1);
        LandadexScreen.scene.attachChild(positionText1);

        // The period label sits above the other lines at y 120.
        String bonusPeriod = Prefs.getString("bonus_period", "THIS WEEK");

        positionText1 = new Text(790, 120, ResourceManager.leaderBoardListFont, bonusPeriod, LandadexScreen.vertexBufferObjectManager);
        positionText1.setAnchorCenterX(1);
        LandadexScreen.scene.attachChild(positionText1);
    }

    /**
     * Maps avatar numbers 1 to 6 to their textures; any other number gives avatar 1.
     */
    private static ITextureRegion getAvatarTextureRegion(final int avatar)
    {
        ITextureRegion avatarTextureRegion = ResourceManager.avatarTextureRegion1;

        switch(avatar)
        {
            case 1:
                avatarTextureRegion = ResourceManager.avatarTextureRegion1;
                break;

            case 2:
                avatarTextureRegion = ResourceManager.avatarTextureRegion2;
                break;

            case 3:
                avatarTextureRegion = ResourceManager.avatarTextureRegion3;
                break;

            case 4:
                avatarTextureRegion = ResourceManager.avatarTextureRegion4;
                break;

            case 5:
                avatarTextureRegion = ResourceManager.avatarTextureRegion5;
                break;

            case 6:
                avatarTextureRegion = ResourceManager.avatarTextureRegion6;
                break;
        }

        return avatarTextureRegion;
    }

    /**
     * Saves the chosen avatar and moves the tick to it, optionally registering with the server
     * again.
     */
    private static void saveAvatarSelection(final Sprite avatar, boolean synchWithServer)
    {
        // The avatar number is read from the sprite's tag.
        int tag = avatar.getTag();
        Statistics.saveAvatar(tag);

        // Only user taps pass true; the initial placement on screen build does not.
        if(synchWithServer)
        {
            NetworkFunctions.register();
        }

        // The tick glides in 0.25 s to 20 units right of and above the avatar's centre.
        MoveModifier moveModifier = new MoveModifier(0.25f, tick.getX(), tick.getY(), avatar.getX() + 20, avatar.getY() + 20);
        tick.registerEntityModifier(moveModifier);

        // The event is logged on every call, including the initial placement when the screen
        // opens.
        LandadexScreen.mFirebaseAnalytics.logEvent("avatar_change", null);
    }

    /**
     * Builds the account statement screen and sends the request that loadStatement answers.
     */
    public static void showAccountStatementScreen()
    {
        LandadexScreen.setScreen(ScreenType.ACCOUNT_STATEMENT);

        LandadexScreen.scene.clearScene();
        // A plain black background replaces the sprite background used by the other menus.
        LandadexScreen.scene.setBackground(new Background(0, 0, 0));

        scroller = new VerticalScroller(400, 364, 758, 340);
        // Rows in this list don't respond to taps.
        scroller.playerClickable = false;
        LandadexScreen.scene.attachChild(scroller);
        LandadexScreen.scene.registerTouchArea(scroller);

        addLoader(400, 180);

        // The full-screen frame is attached after the list and loader, so it draws over them.
        Sprite overlay = new Sprite(400, 240, 800, 480, ResourceManager.statementBgTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(overlay);

        Text balanceText = new Text(20, 450, ResourceManager.mainMenuPointsFont, "BAL: UGX " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        balanceText.setAnchorCenter(0f, 0.5f);
        balanceText.setScale(0.8f);

        LandadexScreen.scene.attachChild(balanceText);

        // Headings step x: DATE is left-anchored at 40 and DESCRIPTION at 240. AMOUNT is
        // right-anchored at 640 and BALANCE at 750.
        int y = 400;
        int x = 40;

        Text text = new Text(x, y, ResourceManager.leaderBoardListFont, "DATE", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenter(0, 0.5f);
        LandadexScreen.scene.attachChild(text);

        text = new Text(x += 200, y, ResourceManager.leaderBoardListFont, "DESCRIPTION", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenter(0, 0.5f);
        LandadexScreen.scene.attachChild(text);

        text = new Text(x += 400, y, ResourceManager.leaderBoardListFont, "AMOUNT", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenter(1, 0.5f);
        LandadexScreen.scene.attachChild(text);

        text = new Text(x += 110, y, ResourceManager.leaderBoardListFont, "BALANCE", LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenter(1, 0.5f);
        LandadexScreen.scene.attachChild(text);

        // The request is sent once every widget its reply uses exists.
        NetworkFunctions.getStatement();
    }

    /**
     * Starts a background download of an update package for the given version. With version code
     * 40 installed and 41 already downloaded, an offer of 41 does nothing and 42 is downloaded.
     */
    public static void downloadFile(String url, int version)
    {
        Utils.logE("downloadFile() -> " + url);

        // only download versions newer than the installed one and the last download
        if(version > Statistics.getCurrentDownloadVersion() && version > Utils.getVersionCode(LandadexScreen.gs))
        {
            Utils.logE("Downloading new file");

            // The id of the last saved download is looked up so it can be removed before a new one
            // starts.
            long currentDownloadId = Statistics.getCurrentDownloadId();
            DownloadManager downloadManager = (DownloadManager)LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(currentDownloadId);

            Cursor cursor = downloadManager.query(query);

            // The saved id may refer to a download the system no longer knows; an empty result
            // means there is nothing to remove.
            if(cursor.moveToFirst())
            {
                try
                {
                    downloadManager.remove(currentDownloadId);
                }
                catch(Exception e)
                {
                    Utils.logE("Error removing download: " + e.getMessage());
                }
            }

            // The cursor is closed whether or not a download was found.
            cursor.close();

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("Landadex");
            // The download is kept out of the system Downloads list and shows no notification.
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // The file goes to the app's external files directory under one fixed name,
            // update.apk.
            request.setDestinationInExternalFilesDir(LandadexScreen.gs, null, "update.apk");

            long downloadId = downloadManager.enqueue(request);
            Utils.logE("Download reference: " + downloadId);

            // Version and id are saved so later calls skip this version and updateDownloadStatus
            // can follow the download.
            Statistics.saveCurrentDownloadVersion(version);
            Statistics.saveCurrentDownloadId(downloadId);
        }
    }

    /**
     * Opens the system installer for the downloaded package.
     */
    private static void installFile(File file)
    {
        Utils.logE("installFile() -> " + file.getAbsolutePath() + " : " + file.length());

        Intent intent;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Utils.logE("Installing for Android N and ABOVE");

            // The authority string must match the provider declared for the app.
            Uri fileUri = FileProvider.getUriForFile(LandadexScreen.gs, "com.zendeto.landadex.provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(fileUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            Utils.logE("Below Android N");

            // Older versions get a plain file URI with the package MIME type, in a new task.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The installer's result comes back to the activity under Constants.INSTALL_APK_CODE.
        LandadexScreen.gs.startActivityForResult(intent, Constants.INSTALL_APK_CODE);
    }

    /**
     * Builds the update screen in one of three modes. With a file, an install button appears and a
     * fixed ready message replaces any given message. With only a url, the download starts and a
     * progress readout is added. With neither, just the message, if any, is shown.
     */
    public static void showUpdateDownloadScreen(File file, String message, String url, int version)
    {
        Utils.logE("showUpdateDownloadScreen()");

        LandadexScreen.setScreen(ScreenType.UPDATE_DOWNLOAD);

        LandadexScreen.scene.clearScene();

        Sprite overlay = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(overlay));

        // The progress poller calls this method again with the finished file, which rebuilds the
        // screen in this mode.
        if(file != null)
        {
            Sprite updateButton = new Sprite(400, 200, ResourceManager.updateButtonTextureRegion, LandadexScreen.vertexBufferObjectManager)
            {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
                {
                    int action = pSceneTouchEvent.getAction();

                    switch(action)
                    {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;

                        case TouchEvent.ACTION_UP:
                            Utils.logE("Opening file");
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);

                            installFile(file);

                            break;
                    }

                    return true;
                }
            };
            LandadexScreen.scene.attachChild(updateButton);
            LandadexScreen.scene.registerTouchArea(updateButton);

            // Overwriting message here means a caller's message is never shown alongside the
            // install button.
            message = "A new version of Landadex is ready to install. Please click the button to continue";
        }
        else if(!TextUtils.isEmpty(url))
        {
            // downloadFile may skip the download when the version is not new, but the progress
            // poller is started either way and follows the saved id.
            downloadFile(url, version);
            updateDownloadStatus();
        }

        // Nothing is drawn for a null or empty message.
        if(!TextUtils.isEmpty(message))
        {
            Text messageText = new Text(400, 300, ResourceManager.updateFont, message, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(messageText);
        }
    }

    /**
     * Follows the saved download and shows its percentage, then switches to the install screen
     * once it is complete.
     */
    private static void updateDownloadStatus()
    {
        final long downloadId = Statistics.getCurrentDownloadId();
        Utils.logE("updateDownloadStatus() -> " + downloadId);

        final DownloadManager downloadManager = (DownloadManager)LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);

        // Starts as 000 with room for 50 characters for the later percentage text.
        final Text progressText = new Text(400, 240, ResourceManager.white24, "000", 50, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(progressText);

        // poll the download manager every second for progress
        TimerHandler progressHandler = new TimerHandler(1, true, new ITimerCallback()
        {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler)
            {
                // Each tick runs a new query by the id captured when polling began.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                Cursor cursor = downloadManager.query(query);

                // An unknown id gives an empty cursor, and that tick does nothing.
                if(cursor.moveToFirst())
                {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Utils.log("Status: " + status);

                    // Sizes are read as floats so the division below isn't integer division.
                    float downloaded = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    float total = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    // The download counts as finished when the manager reports success or when a
                    // known total has been reached.
                    if(status != DownloadManager.STATUS_SUCCESSFUL && !(total > 0 && downloaded >= total))
                    {
                        Utils.log(downloaded + "/" + total);
                        // 3 MB of 12 MB shows 25%.
                        progressText.setText(Math.round(downloaded / total * 100) + "%");
                    }
                    else
                    {
                        Utils.log("Download complete");

                        // COLUMN_LOCAL_URI holds a file URI string for the saved package.
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        try
                        {
                            // The string becomes a java.net.URI for the File constructor; a null
                            // or unparsable value is logged and the next tick tries again.
                            showUpdateDownloadScreen(new File(new URI(localUri)), null, null, -1);
                        }
                        catch(Exception e)
                        {
                            Utils.logE("Error opening downloaded file -> " + e.getMessage());
                        }
                    }
                }

                cursor.close();
            }
        });

        // The poller is registered on the main scene and repeats every second.
        LandadexScreen.scene.registerUpdateHandler(progressHandler);
    }
}
