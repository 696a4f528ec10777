/*
 * Declares a realmGet$ and realmSet$ pair for each of ChaskUser's thirteen Realm-stored fields.
 * The types here must match the fields they stand for.
 */
package io.realm;

import java.util.Date;

/**
 * The accessors of ChaskUser's fields that Realm's annotation processor would generate; written by
 * hand, since that processor is not run in this build.
 */
public interface com_brivafen_chaskapp_dataModel_ChaskUserRealmProxyInterface {
    String realmGet$androidToken();
    void realmSet$androidToken(String androidToken);
    Date realmGet$birthday();
    void realmSet$birthday(Date birthday);
    String realmGet$email();
    void realmSet$email(String email);
    /**
     * Gender is a plain String here, not an enum.
     */
    String realmGet$gender();
    void realmSet$gender(String gender);
    String realmGet$id();
    void realmSet$id(String id);
    int realmGet$internalID();
    void realmSet$internalID(int internalID);
    String realmGet$name();
    void realmSet$name(String name);
    int realmGet$preferredAgeHigh();
    void realmSet$preferredAgeHigh(int preferredAgeHigh);
    int realmGet$preferredAgeLow();
    void realmSet$preferredAgeLow(int preferredAgeLow);
    int realmGet$preferredGender();
    void realmSet$preferredGender(int preferredGender);
    /**
     * The languages are a RealmList here, whereas UserPreferences keeps them as one comma-joined
     * string.
     */
    RealmList<String> realmGet$preferredLanguages();
    void realmSet$preferredLanguages(RealmList<String> preferredLanguages);
    String realmGet$profileImageURL();
    void realmSet$profileImageURL(String profileImageURL);
    String realmGet$status();
    void realmSet$status(String status);
}
