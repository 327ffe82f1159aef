/*
 * An AndEngine rectangle showing a scrollable list of 50-unit rows for players, champions or
 * statement transactions, which sends a game request when a player row is tapped. Rows are
 * VerticalScrollerItem children kept in items and stacked downward from the top edge in insertion
 * order; redoLayout restacks and recolours them after player or champion updates. Touches feed a
 * scroll detector, whose deltas shift every row with clamping at both ends, and a click detector
 * that maps a tap to a row. An empty-list message Text is attached to LandadexScreen.scene, not to
 * this rectangle.
 */
package com.zendeto.landadex;

import android.graphics.Color;

import java.util.ArrayList;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.ClickDetector;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.input.touch.detector.SurfaceScrollDetector;
import org.andengine.opengl.font.Font;

public class VerticalScroller extends Rectangle implements ScrollDetector.IScrollDetectorListener, ClickDetector.IClickDetectorListener {
    /**
     * When false, onClick ignores taps; scrolling still works.
     */
    public boolean playerClickable = true;
    private SurfaceScrollDetector scrollDetector;
    private ClickDetector clickDetector;
    private ArrayList<VerticalScrollerItem> items;
    /**
     * Row height used for stacking, scroll clamping and the need-to-scroll test.
     */
    private final int ITEM_HEIGHT = 50;
    /**
     * Lives on LandadexScreen.scene, so every removal goes through the scene rather than
     * detachChildren.
     */
    private Text empty;
    /**
     * Constructor position, restored by clearAll.
     */
    private float originalX;
    private float originalY;

    public VerticalScroller(int x, int y, float w, float h) {
        super(x, y, w, h, LandadexScreen.vertexBufferObjectManager);
        // Top-centre anchor makes y the top edge; rows use the same anchor, so a row placed at
        // getHeight() sits flush with that edge.
        setAnchorCenter(0.5f, 1);
        scrollDetector = new SurfaceScrollDetector(this);
        clickDetector = new ClickDetector(this);
        setColor(Color.parseColor("#101010"));
        originalX = x;
        originalY = y;
        items = new ArrayList<>();
    }

    public void addChampion(Player player) {
        // Places the new row below the existing ones: with height 400, the first row's top is at
        // 400 and the third at 300; shades alternate by row count.
        float y = getHeight() - items.size() * ITEM_HEIGHT;
        String color = (items.size() % 2 == 0) ? "#2d2d2d" : "#373737";
        VerticalScrollerItem item = new VerticalScrollerItem(getWidth() / 2, y, getWidth(), ITEM_HEIGHT, color);
        item.player = player;
        // The current user's own row uses the red font, matched case-insensitively on nickname.
        Font font = player.nickname.equalsIgnoreCase(Statistics.getNickname()) ? ResourceManager.redFontSmall : ResourceManager.leaderBoardListFont;

        Text text;

        // Columns: rank right-aligned ending at x 40, nickname left-aligned from 60, games count
        // right-aligned ending at 380, all centred vertically in the row.
        text = new Text(40, item.getHeight() / 2, font, Integer.toString(player.rank), LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        item.attachChild(text);

        text = new Text(60, item.getHeight() / 2, font, player.nickname, LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(0);
        item.attachChild(text);

        text = new Text(380, item.getHeight() / 2, font, Utils.getFormattedPrice(player.games), LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        item.attachChild(text);

        items.add(item);
        attachChild(item);
    }

    public void addChampions(ArrayList<Player> players, String msg) {
        // An empty list clears all rows and shows msg; otherwise the new rows are appended to
        // those already listed, not replacing them, then restacked by redoLayout.
        if (players.size() == 0) {
            clearAll();
            empty = new Text(400, 200, ResourceManager.leaderBoardListFont, msg, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(empty);
        } else {
            if (items == null) items = new ArrayList<>();
            if (empty != null) LandadexScreen.scene.removeEntity(empty);

            for (Player player : players) addChampion(player);
            redoLayout();
        }

        for (VerticalScrollerItem item : items) updateItemVisibility(item);
    }

    private void updateItemVisibility(VerticalScrollerItem item) {
    }

    public void addTransaction(final Transaction transaction) {
        // Same stacking as addChampion, but transaction rows share one colour and no redoLayout
        // follows, so rows keep the positions computed here.
        float y = getHeight() - items.size() * ITEM_HEIGHT;
        String color = "#212121";
        VerticalScrollerItem item = new VerticalScrollerItem(getWidth() / 2, y, getWidth(), ITEM_HEIGHT, color);

        Text text;

        text = new Text(20, item.getHeight() / 2, ResourceManager.whiteFontSmall, transaction.date, LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(0);
        item.attachChild(text);

        text = new Text(220, item.getHeight() / 2, ResourceManager.whiteFontSmall, transaction.description, LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(0);
        item.attachChild(text);

        // Amount ends at x 620 and balance at 728, both right-aligned after the left-aligned date
        // and description; negative amounts use the red font.
        text = new Text(620, item.getHeight() / 2, (transaction.amount < 0) ? ResourceManager.redFontSmall : ResourceManager.whiteFontSmall, Utils.getFormattedPrice(transaction.amount), LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        item.attachChild(text);

        text = new Text(728, item.getHeight() / 2, ResourceManager.whiteFontSmall, Utils.getFormattedPrice(transaction.balance), LandadexScreen.vertexBufferObjectManager);
        text.setAnchorCenterX(1);
        item.attachChild(text);

        attachChild(item);
        items.add(item);
    }

    public void addTransactions(ArrayList<Transaction> transactions, String msg) {
        // An empty list only swaps the message; existing transaction rows stay, unlike in
        // addChampions and addPlayers.
        if (transactions.size() == 0) {
            // The previous message is removed first so repeated calls do not stack Texts on the
            // scene.
            if (empty != null) LandadexScreen.scene.removeEntity(empty);
            empty = new Text(400, 200, ResourceManager.leaderBoardListFont, msg, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(empty);
        } else {
            if (empty != null) LandadexScreen.scene.removeEntity(empty);
            for (Transaction transaction : transactions) addTransaction(transaction);
        }

        for (VerticalScrollerItem item : items) updateItemVisibility(item);
    }

    public void addPlayer(Player player) {
        // Nicknames compare case-insensitively; an already listed player's row is left as it was,
        // so a changed bet amount is not redrawn.
        if (!playerExistsInList(player)) {
            float y = getHeight() - items.size() * ITEM_HEIGHT;
            String color = (items.size() % 2 == 0) ? "#2d2d2d" : "#373737";
            VerticalScrollerItem item = new VerticalScrollerItem(getWidth() / 2, y, getWidth(), ITEM_HEIGHT, color);
            item.player = player;

            Text text;

            text = new Text(20, item.getHeight() / 2, ResourceManager.leaderBoardListFont, player.nickname, LandadexScreen.vertexBufferObjectManager);
            text.setAnchorCenterX(0);
            item.attachChild(text);

            String amountText = Utils.getFormattedPrice(player.amount);
            // A zero bet shows as Free instead of 0.
            amountText = player.amount == 0 ? "Free" : amountText;
            text = new Text(380, item.getHeight() / 2, ResourceManager.leaderBoardListFont, amountText, LandadexScreen.vertexBufferObjectManager);
            text.setAnchorCenterX(1);
            item.attachChild(text);

            items.add(item);
            attachChild(item);
        }
    }

    public void addPlayers(ArrayList<Player> players, String msg) {
        if (players.size() == 0) {
            clearAll();
            empty = new Text(400, 200, ResourceManager.leaderBoardListFont, msg, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(empty);
        } else {
            if (items == null) items = new ArrayList<>();
            if (empty != null) LandadexScreen.scene.removeEntity(empty);

            // Reconciles the list with the incoming snapshot, iterating over a copy because rows
            // are removed from items inside the loop. Example: listed A, B, C and incoming B, D: A
            // and C are dropped, B stays untouched, D is appended, and redoLayout closes the gaps.
            for (final VerticalScrollerItem listItem : new ArrayList<>(items)) {
                boolean existsInUpdateList = false;
                for (Player player : players) {
                    if (player.nickname.equalsIgnoreCase(listItem.player.nickname)) existsInUpdateList = true;
                }

                if (!existsInUpdateList) {
                    items.remove(listItem);
                    // items changes at once so addPlayer's duplicate check already skips the row,
                    // while the detach itself is posted to AndEngine's update thread.
                    LandadexScreen.gs.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            detachChild(listItem);
                        }
                    });
                }
            }

            for (Player player : players) addPlayer(player);
            redoLayout();
        }

        for (VerticalScrollerItem item : items) updateItemVisibility(item);
    }

    private boolean playerExistsInList(Player player) {
        for (VerticalScrollerItem listItem : items) {
            if (listItem.player.nickname.equalsIgnoreCase(player.nickname)) return true;
        }

        return false;
    }

    private void redoLayout() {
        // Restacks from the highest row top but never below the top edge, so a list scrolled with
        // its first row above getHeight() keeps that offset; rows then take y - count*50 in list
        // order and shades are reassigned so they alternate again after removals.
        float y = getHeight(), tempY;

        //find height of highest item
        for (VerticalScrollerItem item : items) {
            tempY = item.getY();
            if (tempY > y) y = tempY;
        }

        int count = 0;
        for (VerticalScrollerItem item : items) {
            float itemY = y - count * ITEM_HEIGHT;
            String color = (count % 2 == 0) ? "#2d2d2d" : "#373737";
            item.setY(itemY);
            item.setColor(Color.parseColor(color));
            count++;
        }
    }

    public void clearAll() {
        // Drops every child row and the empty message, starts a fresh items list and moves the
        // rectangle back to its constructor position.
        detachChildren();
        clearEntityModifiers();
        if (empty != null) LandadexScreen.scene.removeEntity(empty);

        items = new ArrayList<>();
        setPosition(originalX, originalY);
    }

    @Override
    public boolean onAreaTouched(TouchEvent touchEvent, float touchX, float touchY) {
        // Both detectors see every event; returning true claims each touch in this area.
        scrollDetector.onTouchEvent(touchEvent);
        clickDetector.onTouchEvent(touchEvent);
        return true;
    }

    @Override
    public void onClick(ClickDetector detector, int pointerID, float x, float y) {
        if (!playerClickable) return;

        if (items != null) {
            for (VerticalScrollerItem item : items) {
                // The first row whose bounds contain the tap wins: its player's nickname and bet
                // amount go to sendGameRequest, then the tip is removed and the search stops.
                if (item.contains(x, y)) {
                    Player p = item.player;
                    NetworkFunctions.sendGameRequest(p.nickname, p.amount, false);
                    CommonGameFunctions.removeTip();
                    return;
                }
            }
        }
    }

    @Override
    public void onScroll(ScrollDetector scrollDetector, int i, float dX, float dy) {
        //check if scrolling is needed
        if ((items.size() + 1) * ITEM_HEIGHT <= getHeight()) return;

        //scroll up
        if (dy > 0) {
            // Positive dy moves rows down, since moveItems subtracts it. If the first row's top is
            // already below the edge, dy becomes the negative gap so rows jump back up; otherwise
            // dy is capped so the top lands on the edge. Example: height 400, first top 420, dy 30
            // becomes 20.
            float y = items.get(0).getY();
            if (y < getHeight()) dy = y - getHeight();
            else {
                float diff = y - getHeight();
                if (Math.abs(dy) > diff) dy = diff;
            }
        }

        //scroll down
        if (dy < 0) {
            // Negative dy moves rows up. The last row's bottom is y - 50; if after the move it
            // would sit above 0, dy is reset so that bottom lands at 0. Example: last top 30 and
            // dy -40 would leave the bottom at 20, so dy becomes -20 and the last top ends at 50.
            float y = items.get(items.size() - 1).getY();
            //ensure last item always fits
            if (y - ITEM_HEIGHT - dy > 0) dy = items.get(items.size() - 1).getY() - ITEM_HEIGHT;
        }

        moveItems(dy);
    }

    @Override
    public void onScrollFinished(ScrollDetector scrollDetector, int i, float dX, float dY) {

    }

    @Override
    public void onScrollStarted(ScrollDetector scrollDetector, int i, float dX, float dy) {

    }

    //scroll any given value
    private void moveItems(float dy) {
        // Only the rows move, all by the same amount so spacing is kept; the rectangle keeps its
        // position.
        for (VerticalScrollerItem item : items) {
            item.setY(item.getY() - dy);
            updateItemVisibility(item);
        }
    }
}
