/*
 * Test-mode helper. run fetches a list of test players from the server and, on success, puts a
 * touchable label on the scene that shows how many players remain. Each touch release takes the
 * first remaining player, builds a Device for it and drops that player from the list. run must get
 * a successful response before addPlayer can be reached, because the label only exists after one.
 */
package com.landadex.champion.testing;

import com.landadex.champion.APIClient;
import com.landadex.champion.APIInterface;
import com.landadex.champion.LandadexScreen;
import com.landadex.champion.ResourceManager;
import com.landadex.champion.Utils;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestManager {
    List<Player> testPlayers;
    Text addPlayerLabel;

    public TestManager(){

    }

    /**
     * Players are taken from the front of the list; with none left it only logs, so extra taps
     * change nothing.
     */
    private void addPlayer() {
        Utils.log("addPlayer() -> " + testPlayers.size());

        if (testPlayers.size() == 0) {
            Utils.log("No more players to add");
            return;
        }

        Player player = testPlayers.get(0);

        Utils.log("Adding player -> " + player.nickname);

        // The new Device is not kept by this class.
        new Device(player);

        testPlayers.remove(player);

        addPlayerLabel.setText("TEST MODE ADD PLAYER (" + testPlayers.size() + ")");
    }

    private void setupUI() {
        addPlayerLabel = new Text(400, 50, ResourceManager.leaderBoardListFont, "TEST MODE ADD PLAYER (" + testPlayers.size() + ")", LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent sceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (sceneTouchEvent.isActionUp()) {
                    addPlayer();
                }

                return true;
            }
        };
        LandadexScreen.scene.attachChild(addPlayerLabel);
        LandadexScreen.scene.registerTouchArea(addPlayerLabel);
    }

    public void run() {
        testPlayers = new ArrayList<>();

        // get test players
        APIInterface apiService = APIClient.getClient(Constants.SERVER_URL).create(APIInterface.class);
        Call<List<Player>> call = apiService.getTestPlayers(200);

        Utils.log(call.request().url().toString());

        // The request runs asynchronously. A non-successful response or a failure leaves
        // testPlayers as the empty list and creates no label.
        call.enqueue(new Callback<List<Player>>() {
            @Override
            public void onResponse(Call<List<Player> > call, Response<List<Player>> response) {
                Utils.log("onResponse() -> " + response.code());
                if (response.isSuccessful()) {
                    testPlayers = response.body();

                    // setup ui
                    setupUI();
                }
            }

            @Override
            public void onFailure(Call<List<Player>> call, Throwable t) {
                Utils.logE("Failed to get players -> " + t.getMessage());
            }
        });
    }
}
