/*
 * Draws a dark AndEngine rectangle holding a scrollable list of 50-unit rows, filled with ranking
 * rows, open-player rows or statement rows. The rows are VerticalScrollerItem children kept in
 * items in display order, anchored at their top edge and stacked downward from the scroller's top
 * by index. Vertical drags move every row by one clamped delta, and a tap on a row sends a game
 * request for that row's player. The empty-list message is attached to the scene, not to the
 * scroller, so each list update removes it explicitly.
 */
package com.landadex.champion;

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
	 * The message shown for an empty list; it lives on LandadexScreen.scene, so detachChildren in
	 * clearAll does not reach it and it has to be removed from the scene.
	 */
	private Text empty;
	/**
	 * Row height and spacing; it also sets the scroll threshold and the clamps in onScroll.
	 */
	private final int ITEM_HEIGHT = 50;
	private ArrayList<VerticalScrollerItem> items;
	private ClickDetector mClickDetector;

	/**
	 * Position at construction, restored by clearAll.
	 */
	private float originalX, originalY;
	/**
	 * When false, onClick ignores taps.
	 */
	public boolean playerClickable = true;

	private SurfaceScrollDetector mScrollDetector;

	/**
	 * The (0.5, 1) anchor makes y the top edge, the same anchor the rows use, so a row placed at
	 * getHeight() sits flush with the top. Both detectors report back to this object through its
	 * listener methods.
	 */
	public VerticalScroller(int x, int y, float width, float height) {
		super(x, y, width, height, LandadexScreen.vertexBufferObjectManager);
		setAnchorCenter(0.5f, 1);
		mScrollDetector = new SurfaceScrollDetector(this);
		mClickDetector = new ClickDetector(this);
		this.setColor(Color.parseColor("#101010"));
		originalX = x;
		originalY = y;
		items = new ArrayList<VerticalScrollerItem>();
	}

	/**
	 * Subtracting deltaY means a positive delta lowers every row and a negative one raises it; all
	 * rows move together, so their spacing is kept.
	 */
	private void moveItems(float deltaY) {
		for (VerticalScrollerItem item : items) {
			item.setY(item.getY() - deltaY);
			updateItemVisibility(item);
		}
	}

	/**
	 * Compares nicknames ignoring case, so addPlayer treats "Bob" and "bob" as the same row.
	 */
	private boolean playerExistsInList(Player player) {
		for (VerticalScrollerItem item : items) {
			if (item.player.nickname.equalsIgnoreCase(player.nickname))
				return true;
		}

		return false;
	}

	/**
	 * Restacks all rows from the highest current top, never lower than getHeight(), so an existing
	 * scroll offset survives while gaps left by removed rows close and the stripe colors are
	 * reapplied. E.g. height 400, three rows and the first scrolled up to 450 give tops 450, 400
	 * and 350.
	 */
	private void redoLayout() {
		final float WANTED_POSITION = getHeight();
		float baseRawY = WANTED_POSITION;
		for (VerticalScrollerItem item : items) {
			if (item.getY() > baseRawY) {
				baseRawY = item.getY();
			}
		}

		int index = 0;
		for (VerticalScrollerItem item : items) {
			float newY = baseRawY - (index * ITEM_HEIGHT);
			String color = "#2d2d2d";
			if (index % 2 == 0) {
				color = "#2d2d2d";
			} else {
				color = "#373737";
			}
			item.setY(newY);
			item.setColor(Color.parseColor(color));
			index++;
		}
	}

	/**
	 * Appends one ranking row below the existing ones, its stripe color chosen by parity;
	 * items.size() must be read before items.add so the row lands in the next slot. The current
	 * user's nickname, compared ignoring case, is drawn in the red font.
	 */
	public void addChampion(final Player player) {
		final float WANTED_POSITION = getHeight();
		float rawY = WANTED_POSITION - items.size() * ITEM_HEIGHT;
		String color = "#2d2d2d";
		if (items.size() % 2 == 0) {
			color = "#2d2d2d";
		} else {
			color = "#373737";
		}

		VerticalScrollerItem item = new VerticalScrollerItem(getWidth() / 2, rawY, getWidth(), ITEM_HEIGHT, color);

		item.player = player;

		Font font;
		if (player.nickname.equalsIgnoreCase(Statistics.getNickname())) {
			font = ResourceManager.redFontSmall;
		} else {
			font = ResourceManager.leaderBoardListFont;
		}

		// Anchor x 1 right-aligns the rank to end at x 40; the nickname is left-aligned from x 60
		// and the games count right-aligned at 380.
		Text text = new Text(40, item.getHeight() / 2, font, Integer.toString(player.rank), LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(1);
		item.attachChild(text);

		text = new Text(60, item.getHeight() / 2, font, player.nickname, LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(0);
		item.attachChild(text);

		text = new Text(380, item.getHeight() / 2, font, Utils.getFormattedPrice(player.games), LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(1);
		item.attachChild(text);

		items.add(item);
		this.attachChild(item);
	}

	/**
	 * An empty list clears every row and shows the message; otherwise the new rows are appended
	 * after any existing ones without removing duplicates, and redoLayout restacks them.
	 */
	public void addChampions(ArrayList<Player> list, String empty) {
		if (list.size() == 0) {
			clearAll();
			this.empty = new Text(400, 200, ResourceManager.leaderBoardListFont, empty, LandadexScreen.vertexBufferObjectManager);
			LandadexScreen.scene.attachChild(this.empty);
		} else {
			if (items == null)
				items = new ArrayList<VerticalScrollerItem>();

			if (this.empty != null)
				LandadexScreen.scene.removeEntity(this.empty);

			for (Player player : list) {
				addChampion(player);
			}
			redoLayout();
		}

		for (VerticalScrollerItem item : items) {
			updateItemVisibility(item);
		}
	}

	/**
	 * Appends a statement row in one fixed color: date and description left-aligned at 20 and 220,
	 * the signed amount right-aligned at 620 and drawn red when negative, the balance
	 * right-aligned at 728.
	 */
	public void addTransaction(Transaction game) {
		final float WANTED_POSITION = getHeight();
		float rawY = WANTED_POSITION - items.size() * ITEM_HEIGHT;

		VerticalScrollerItem item = new VerticalScrollerItem(getWidth() / 2, rawY, getWidth(), ITEM_HEIGHT, "#212121");
		Text text = new Text(20, item.getHeight() / 2, ResourceManager.whiteFontSmall, game.date, LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(0);
		item.attachChild(text);

		text = new Text(220, item.getHeight() / 2, ResourceManager.whiteFontSmall, game.description, LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(0);
		item.attachChild(text);

		text = new Text(620	, item.getHeight() / 2, game.amount < 0 ? ResourceManager.redFontSmall : ResourceManager.whiteFontSmall,
				Utils.getFormattedPrice(game.amount), LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(1);
		item.attachChild(text);

		text = new Text(728, item.getHeight() / 2, ResourceManager.whiteFontSmall, Utils.getFormattedPrice(game.balance), LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(1);
		item.attachChild(text);

		this.attachChild(item);
		items.add(item);
	}

	/**
	 * Unlike addChampions and addPlayers, an empty list here only swaps the message and leaves
	 * existing rows in place, and new rows are appended without redoLayout, so replacing a
	 * statement needs clearAll first.
	 */
	public void addTransactions(ArrayList<Transaction> games, String empty) {

		if (games.size() == 0) {
			// Removing the previous message first stops repeated empty updates from stacking texts
			// on the scene.
			if (this.empty != null)
				LandadexScreen.scene.removeEntity(this.empty);
			this.empty = new Text(400, 200, ResourceManager.leaderBoardListFont, empty, LandadexScreen.vertexBufferObjectManager);
			LandadexScreen.scene.attachChild(this.empty);
		} else {

			if (this.empty != null)
				LandadexScreen.scene.removeEntity(this.empty);

			for (Transaction game : games) {
				addTransaction(game);
			}
		}

		for (VerticalScrollerItem item : items) {
			updateItemVisibility(item);
		}
	}

	/**
	 * A nickname already on screen is skipped, so that row keeps the amount it was built with;
	 * otherwise this builds a two-column row with the nickname at x 20 and the bet amount
	 * right-aligned at 380.
	 */
	public void addPlayer(Player player) {
		if (playerExistsInList(player)) {
			return;
		}
		final float WANTED_POSITION = getHeight();
		float rawY = WANTED_POSITION - items.size() * ITEM_HEIGHT;
		String color = "#2d2d2d";
		if (items.size() % 2 == 0) {
			color = "#2d2d2d";
		} else {
			color = "#373737";
		}

		VerticalScrollerItem item = new VerticalScrollerItem(getWidth() / 2, rawY, getWidth(), ITEM_HEIGHT, color);
		item.player = player;

		Text text = new Text(20, item.getHeight() / 2, ResourceManager.leaderBoardListFont, player.nickname, LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(0);
		item.attachChild(text);

		text = new Text(380, item.getHeight() / 2, ResourceManager.leaderBoardListFont, Utils.getFormattedPrice(player.amount), LandadexScreen.vertexBufferObjectManager);
		text.setAnchorCenterX(1);
		item.attachChild(text);

		items.add(item);
		this.attachChild(item);
	}

	/**
	 * Matches the shown rows to list: rows whose nickname is gone are removed, new nicknames are
	 * appended through addPlayer, and redoLayout closes the gaps.
	 */
	public void addPlayers(ArrayList<Player> list, String empty) {
		if (list.size() == 0) {
			clearAll();
			this.empty = new Text(400, 200, ResourceManager.leaderBoardListFont, empty, LandadexScreen.vertexBufferObjectManager);
			LandadexScreen.scene.attachChild(this.empty);
		} else {
			if (items == null)
				items = new ArrayList<VerticalScrollerItem>();

			if (this.empty != null) {
				LandadexScreen.scene.removeEntity(this.empty);
			}
			// Iterates over a copy because rows are removed from items inside the loop, which
			// would otherwise throw ConcurrentModificationException.
			for (final VerticalScrollerItem existing : new ArrayList<VerticalScrollerItem>(items)) {
				boolean found = false;
				for (Player player : list) {
					if (player.nickname.equalsIgnoreCase(existing.player.nickname)) {
						found = true;
					}
				}
				if (!found) {
					items.remove(existing);
					// The detach from the scene graph waits for the engine's update thread so it
					// does not run while the engine walks the children; items changes at once, so
					// the layout that follows already leaves the row out.
					LandadexScreen.gs.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							detachChild(existing);
						}
					});
				}
			}
			for (Player player : list) {
				addPlayer(player);
			}
			redoLayout();
		}

		for (VerticalScrollerItem item : items) {
			updateItemVisibility(item);
		}
	}

	/**
	 * Detaches every row, stops running modifiers, removes the message from the scene, starts a
	 * new items list and moves the scroller back to where it was built.
	 */
	public void clearAll() {
		this.detachChildren();
		this.clearEntityModifiers();
		if (empty != null) {
			LandadexScreen.scene.removeEntity(empty);
		}
		items = new ArrayList<VerticalScrollerItem>();
		setPosition(originalX, originalY);
	}

	/**
	 * Passes every touch to both detectors and returns true so the touch stops here; the scroll
	 * detector calls onScroll and the click detector calls onClick.
	 */
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		mScrollDetector.onTouchEvent(pSceneTouchEvent);
		mClickDetector.onTouchEvent(pSceneTouchEvent);

		return true;
	}

	/**
	 * Hit-tests rows in scene coordinates; for the first row containing the tap it sends a game
	 * request with that row's nickname and amount, then removes the tip.
	 */
	@Override
	public void onClick(ClickDetector pClickDetector, int pPointerID, float pSceneX, float pSceneY) {
		if (playerClickable)
			if (items != null) {
				for (VerticalScrollerItem item : items) {
					if (item.contains(pSceneX, pSceneY)) {
						Player player = item.player;
						NetworkFunctions.sendGameRequest(player.nickname, player.amount, false);
						CommonGameFunctions.removeTip();
						break;
					}
				}
			}
	}

	/**
	 * Does nothing while all rows plus one spare fit: with height 400, up to 7 rows stay fixed,
	 * since 8 * 50 = 400.
	 */
	@Override
	public void onScroll(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY) {
		if ((items.size() + 1) * ITEM_HEIGHT <= getHeight()) {
			return;
		}

		// A positive delta lowers rows, so it is capped to leave the first row's top exactly at
		// getHeight(); if that row is already below the top, the delta turns negative to pull it
		// back. E.g. height 400, first top 430 and delta 50 give delta 30.
		if (pDistanceY > 0) {
			float rawY = items.get(0).getY();
			if (rawY < getHeight()) {
				pDistanceY = rawY - getHeight();
			} else {
				float shift = rawY - getHeight();
				if (Math.abs(pDistanceY) > shift) {
					pDistanceY = shift;
				}
			}
		}
		// A negative delta raises rows; if that would lift the last row's bottom (its top minus
		// ITEM_HEIGHT) above 0, the delta is reset so the bottom lands at 0. E.g. last top 20 and
		// delta -40 would give bottom 10, so delta becomes -30.
		if (pDistanceY < 0) {
			if (items.get(items.size() - 1).getY() - ITEM_HEIGHT - pDistanceY > 0) {
				pDistanceY = items.get(items.size() - 1).getY() - ITEM_HEIGHT;
			}
		}

		moveItems(pDistanceY);
	}

	@Override
	public void onScrollStarted(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY) {

	}

	@Override
	public void onScrollFinished(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY) {

	}

	private void updateItemVisibility(VerticalScrollerItem item) {
	}

}
