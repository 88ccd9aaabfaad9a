/*
 * Keeps one Retrofit client for RequestApi and rebuilds it whenever AppConfig.API_BASE_URL no
 * longer equals the address it was built with, so changing that field at runtime redirects later
 * calls. Replies are parsed with Gson, and callbacks are posted to the main looper.
 */
package net.velrinix.scenemap.api;

import android.os.Handler;
import android.os.Looper;

import net.velrinix.scenemap.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiService {

    private static RequestApi instance;
    private static String baseUrl;

    public static RequestApi getInstance() {
        if (instance == null || !AppConfig.API_BASE_URL.equals(baseUrl)) {
            baseUrl = AppConfig.API_BASE_URL;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            instance = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(mainHandler::post) // 回调在主线程
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RequestApi.class);
        }
        return instance;
    }
}
