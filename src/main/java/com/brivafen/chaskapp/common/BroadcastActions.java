package com.brivafen.chaskapp.common;

/**
 * Actions of the broadcasts that bring news to the screens.
 */
public final class BroadcastActions {

    public static final String NEW_MESSAGE_ACTION = "com.brivafen.chaskapp.NEW_MESSAGE";
    public static final String UPDATE_USER_STATUS_ACTION = "com.brivafen.chaskapp.UPDATE_USER_STATUS";
    public static final String UNLOCKED_USER_ACTION = "com.brivafen.chaskapp.UNLOCKED_USER";
    public static final String NEW_CONTACT_ACTION = "com.brivafen.chaskapp.NEW_CONTACT";

    private BroadcastActions() {
    }
}
