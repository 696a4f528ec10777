package com.brivafen.chaskapp.common;

/**
 * Names of the extras that intents and broadcasts carry.
 */
public final class IntentExtras {

    public static final String CONVERSATION_ID = "conversationId";
    public static final String MESSAGE_ID = "messageId";
    public static final String USER_ID = "userId";
    public static final String USER_STATUS = "userStatus";
    public static final String PARCELABLE_CONTACT = "contact";

    private IntentExtras() {
    }
}
