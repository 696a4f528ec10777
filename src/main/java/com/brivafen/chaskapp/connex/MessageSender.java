/*
 * Turns a ChatMessage into a JSON body and posts it to the server without blocking. The caller is
 * never told the outcome: HTTP errors and network failures are only logged to Crashlytics.
 */
package com.brivafen.chaskapp.connex;

import android.content.Context;

import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the user's messages to the chat server, which keeps them for their receiver.
 */
public final class MessageSender {

    private MessageSender() {
    }

    public static void sendNewMessage(Context context, ChatMessage message) {
        JsonObject json = new JsonObject();
        json.addProperty("to", message.getToUserId());
        json.addProperty("type", message.getType());
        json.addProperty("content", message.getContent());
        json.addProperty("imageURL", message.getImageURL());
        // Precondition: the creation timestamp must be set, because getTime() is called on it to
        // send epoch milliseconds before any request is made.
        json.addProperty("timestamp", message.getCreationTimeStamp().getTime());
        FlukyApi.createService().sendMessage(UserPreferences.getAuthorization(context), json)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Retrofit also delivers non-2xx replies to onResponse, so only the status
                        // code reaches the log.
                        if (!response.isSuccessful()) {
                            Crashlytics.log("Message not sent: HTTP " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // This covers a request that never got a reply, such as an I/O error.
                        Crashlytics.logException(t);
                    }
                });
    }
}
