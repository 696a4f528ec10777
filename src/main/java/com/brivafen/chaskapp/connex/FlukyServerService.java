/*
 * Declares the chat server's HTTP API as a Retrofit interface. FlukyApi.createService supplies the
 * implementation, and each method returns a Call that sends nothing until it is enqueued (as the
 * app does) or executed (as the tests do). Every header value has the form "Bearer <token>", and
 * the token and user id come from the OwnerInfo that createUser returns.
 */
package com.brivafen.chaskapp.connex;

import com.brivafen.chaskapp.dataModel.ChaskUser;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.brivafen.chaskapp.dataModel.Search;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The chat server's API. Every call but createUser is authorised by the token createUser returned,
 * sent as the Authorization header (see UserPreferences.getAuthorization).
 */
public interface FlukyServerService {

    /**
     * This is the only request without an Authorization header, since it is the one that obtains
     * the token.
     */
    @POST("users")
    Call<OwnerInfo> createUser(@Body Contact contact);

    /**
     * The two updateUser overloads hit the same PUT users/me; Java picks one by the declared type
     * of the body argument, Contact or ChaskUser.
     */
    @PUT("users/me")
    Call<String> updateUser(@Header("Authorization") String authorization, @Body Contact contact);

    @PUT("users/me")
    Call<String> updateUser(@Header("Authorization") String authorization, @Body ChaskUser user);

    @DELETE("users/me")
    Call<Boolean> deleteUserAccount(@Header("Authorization") String authorization);

    @PUT("users/{userId}/status")
    Call<String> setUserStatus(@Header("Authorization") String authorization, @Path("userId") String userId,
                               @Body JsonObject status);

    /**
     * The tests read this body as "online" while the user has a screen open, or as a millisecond
     * timestamp of when they left.
     */
    @GET("users/{userId}/status")
    Call<String> userStatus(@Header("Authorization") String authorization, @Path("userId") String userId);

    @PUT("users/{userId}/block")
    Call<Boolean> blockContact(@Header("Authorization") String authorization, @Path("userId") String userId,
                               @Body JsonObject blocked);

    @PUT("conversations/{conversationId}/typing")
    Call<String> setTypingStatus(@Header("Authorization") String authorization,
                                 @Path("conversationId") String conversationId, @Body JsonObject typing);

    /**
     * Posting to search starts matching, and DELETE on the same path in cancelSearch withdraws it.
     */
    @POST("search")
    Call<String> createConversation(@Header("Authorization") String authorization, @Body Search search);

    @DELETE("search")
    Call<String> cancelSearch(@Header("Authorization") String authorization);

    @POST("messages")
    Call<String> sendMessage(@Header("Authorization") String authorization, @Body JsonObject message);
}
