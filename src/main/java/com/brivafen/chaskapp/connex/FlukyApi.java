/*
 * Builds a Retrofit client for the chat server and wraps three server calls in static helpers.
 * Each helper calls createService anew, so every request gets a freshly built Gson and Retrofit
 * instance. The base address comes from the SERVER_URL_PROPERTY system property, falling back to
 * the coded address. The helpers only return unexecuted Call objects, which the caller must
 * execute or enqueue.
 */
package com.brivafen.chaskapp.connex;

import android.content.Context;

import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class FlukyApi {

    /**
     * The system property that points the app at a chat server; without it the coded address is
     * used.
     */
    public static final String SERVER_URL_PROPERTY = "chask.server.url";

    public static FlukyServerService createService() {
        // Lenient parsing lets Gson accept loosely formed JSON, such as unquoted strings.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        return new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_URL_PROPERTY, "http://203.0.113.1:3000/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(FlukyServerService.class);
    }

    public static Call<String> updateUser(String authorization, Contact contact) {
        FlukyServerService service = createService();
        return service.updateUser(authorization, contact);
    }

    public static Call<Boolean> blockContact(String authorization, Contact contact, boolean block) {
        FlukyServerService service = createService();
        // The request body is a one-field JSON object, for example {"block":true}.
        JsonObject blocked = new JsonObject();
        blocked.addProperty("block", block);
        return service.blockContact(authorization, contact.getServerId(), blocked);
    }

    public static Call<String> setTypingStatus(Context context, String conversationId, boolean typingStatus) {
        FlukyServerService service = createService();
        JsonObject status = new JsonObject();
        status.addProperty("typing", typingStatus);
        // The authorization is read from UserPreferences through the context, rather than passed
        // in as updateUser and blockContact take it.
        return service.setTypingStatus(UserPreferences.getAuthorization(context), conversationId, status);
    }

}
