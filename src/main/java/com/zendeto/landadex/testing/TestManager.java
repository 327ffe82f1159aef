/*
 * Test-mode helper that fetches test players from the server and, on success, shows a touchable
 * counter. Each tap takes the next player off the list, builds a Device for it and updates the
 * counter. Call run first: it creates the list and starts the request, and the UI appears only
 * after a successful response.
 */
package com.zendeto.landadex.testing;

import com.zendeto.landadex.APIClient;
import com.zendeto.landadex.APIInterface;
import com.zendeto.landadex.LandadexScreen;
import com.zendeto.landadex.ResourceManager;
import com.zendeto.landadex.Utils;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestManager {
	List<Player> players;
	Text countText;
	
	/**
	 * Players are taken from the front, so they are added in server order. Once the list is empty,
	 * further taps only log.
	 */
	private void addPlayer() {
		Utils.log("addPlayer() -> " + players.size());
		if (players.size() == 0) {
			Utils.log("No more players to add");
			return;
		}
		
		Player player = players.get(0);
		Utils.log("Adding player -> " + player.nickname);
		new Device(player);
		players.remove(player);
		// With three players left, a tap adds one and the counter then shows (2).
		countText.setText("TEST MODE ADD PLAYER (" + players.size() + ")");
	}
	
	private void setupUI() {
		countText = new Text(400, 50, ResourceManager.leaderBoardListFont, "TEST MODE ADD PLAYER (" + players.size() + ")", LandadexScreen.vertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Only the finger-up event adds a player, so each tap adds exactly one. Returning
				// true marks every touch as handled.
				if (pSceneTouchEvent.isActionUp())
					addPlayer();
				
				return true;
			}
		};
		
		// The text must also be registered as a touch area; attaching it alone would never trigger
		// onAreaTouched.
		LandadexScreen.scene.attachChild(countText);
		LandadexScreen.scene.registerTouchArea(countText);
	}
	
	public void run() {
		this.players = new ArrayList<>();
		
		// Requests 200 test players. enqueue runs the call asynchronously and reports through the
		// callback below.
		Call<List<Player>> call = APIClient.getClient(Constants.SERVER_URL).create(APIInterface.class).getTestPlayers(200);
		Utils.log(call.request().url().toString());
		call.enqueue(new Callback<List<Player>>() {
			@Override
			public void onResponse(Call<List<Player>> call, Response<List<Player>> response) {
				Utils.log("onResponse() -> " + response.code());
				// A non-successful HTTP code is only logged, and no UI is shown.
				if (response.isSuccessful()) {
					players = response.body();
					setupUI();
				}
			}
			
			@Override
			public void onFailure(Call<List<Player>> call, Throwable t) {
				// On a network failure, players stays the empty list from run and the counter
				// never appears.
				Utils.logE("Failed to get players -> " + t.getMessage());
			}
		});
	}
}
