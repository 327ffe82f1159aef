/*
 * Builds a Retrofit instance for the given base URL. Its OkHttp client logs full request and
 * response bodies, allows 60 seconds to connect and to read, and adds the stored token to each
 * request's query. Each call builds a new client and Gson, so returned instances share nothing.
 */
package com.zendeto.landadex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class APIClient {

    public static Retrofit getClient(String url) {
        
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request original = chain.request();

                    // Append the stored token to every request as a query parameter
                    String token = Prefs.getString("token", "");

                    HttpUrl httpUrl = original.url().newBuilder()
                            .addQueryParameter("token", token)
                            .build();


                    Request.Builder requestBuilder = original.newBuilder()
                            .url(httpUrl);

                    return chain.proceed(requestBuilder.build());

                })
                .build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Theme.class, (JsonDeserializer<Theme>) (json, typeOfT, context) -> {
            JsonObject jsonObject = json.getAsJsonObject();

            // A separate Gson without this adapter avoids recursing back into it. The id is then
            // set from the JSON, and if "id" is absent, get returns null and getAsLong throws
            // NullPointerException.
            Theme theme = new Gson().fromJson(json, Theme.class);
            theme.setId(jsonObject.get("id").getAsLong());

            return theme;
        });

            // Scalars is registered first, so String results such as updateGameMeta's are read as
            // raw text and other types fall through to Gson.
            return new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                    .client(client)
                    .build();
    }
}
