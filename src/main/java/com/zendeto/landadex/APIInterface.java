/*
 * Declares server endpoints as Retrofit calls. Their paths resolve against the base URL given to
 * APIClient, whose client adds the token to each request.
 */
package com.zendeto.landadex;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIInterface {

    @GET("players/get-test-players")
    Call<List<com.zendeto.landadex.testing.Player>> getTestPlayers(@Query("count") int count);

    @FormUrlEncoded
    @POST("logs/storeGameLogs")
    Call<List<Integer>> uploadLogs(@Field("data") String data);

    @FormUrlEncoded
    @POST("games/update_meta")
    Call<String> updateGameMeta(@Field("player_id") long player_id, @Field("game_id") int game_id, @Field("network_provider") String provider, @Field("network_speed") String speed);

    /**
     * The nickname is URL-encoded into this path segment.
     */
    @GET("messages/get_pending_message/{nickname}")
    Call<NetworkMessage> getPendingMessage(@Path("nickname")String nickname);

    @GET("themes/v2/get-themes")
    Call<List<Theme>> getThemes();

    @GET("themes/purchase")
    Call<Theme> purchaseTheme(@Query("theme_id") long theme_id);

    /**
     * Gson serializes the message as the JSON request body.
     */
    @POST("messages/create")
    Call<NetworkMessage> createMessage(@Body NetworkMessage message);

}
