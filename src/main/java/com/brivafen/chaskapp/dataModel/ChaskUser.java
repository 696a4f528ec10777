/*
 * Holds one app user's profile and match preferences as a Realm model object. Each public getter
 * and setter goes through a realmGet$ or realmSet$ accessor that reads or writes the matching
 * private field, except token, whose getter and setter use the field directly. Gender is kept as
 * text and turned into Contact.Gender on read. The preference getters swap the unset value 0, or
 * an empty language list, for defaults, so callers get usable values before anything is stored.
 */
package com.brivafen.chaskapp.dataModel;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_brivafen_chaskapp_dataModel_ChaskUserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.Locale;


public class ChaskUser extends RealmObject implements com_brivafen_chaskapp_dataModel_ChaskUserRealmProxyInterface {

    /**
     * Values for preferredGender; 0, the field's initial int value, is read as ANYONE by
     * getPreferredGender.
     */
    public static final int MALE = 1;
    public static final int FEMALE = 2;
    public static final int ANYONE = 3;

    //Chask unique identifier
    private String id;

    private String androidToken;

    private String name;

    private Date birthday;

    private String email;

    /**
     * Holds the text written by setGender, which getGender hands back to Contact.Gender.valueOf.
     */
    private String gender;

    private int preferredGender;

    private RealmList<String> preferredLanguages;

    private int preferredAgeLow;

    private int preferredAgeHigh;

    /**
     * Set to 1 by the constructor and reachable only through its realm accessors, as it has no
     * public getter or setter.
     */
    private int internalID;

    private String profileImageURL;

    private String status;

    /**
     * Unlike the other fields it has no realmGet$/realmSet$ pair; getToken and setToken read and
     * write it directly.
     */
    private String token;



    public ChaskUser(){
        // When the instance is a Realm proxy its object context is injected first, so the
        // internalID write below, which dispatches to the proxy's accessor, has that context.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Every instance made through this constructor starts with internalID 1.
        this.realmSet$internalID(1);
    }
    public String getAndroidToken() {
        return realmGet$androidToken();
    }

    public Date getBirthday() {
        return realmGet$birthday();
    }

    public String getEmail() {
        return realmGet$email();
    }

    public Contact.Gender getGender() {
        // A null stored value gives null; stored text that is not a constant name of
        // Contact.Gender makes valueOf throw IllegalArgumentException.
        return realmGet$gender()!= null ?Contact.Gender.valueOf(realmGet$gender()):null;
    }

    public String getId() {
        return realmGet$id();
    }

    public String getName() {
        return realmGet$name();
    }

    /**
     * 0 means never set and reads as 60; any other stored value is returned as it is.
     */
    public int getPreferredAgeHigh() { return (realmGet$preferredAgeHigh() == 0)?60:realmGet$preferredAgeHigh();}

    public int getPreferredAgeLow() {
        // 0 reads as 18, so with nothing stored the preferred range is 18 to 60.
        return (realmGet$preferredAgeLow() == 0)?18:realmGet$preferredAgeLow();
    }

    public int getPreferredGender() {
        // 0 reads as ANYONE (3); MALE (1), FEMALE (2) and any other nonzero number pass through
        // unchanged.
        return (realmGet$preferredGender() == 0)?ANYONE:realmGet$preferredGender();
    }

    public RealmList<String> getPreferredLanguages() {
        // Without stored languages, fall back to Spanish on Spanish devices and English otherwise
        if( realmGet$preferredLanguages() == null || realmGet$preferredLanguages().size() == 0){
            // The default list is new and is not set on the user, so adding to it stores nothing
            // unless it is passed to setPreferredLanguages. A device language of "es" gives
            // ["es"]; "fr" gives ["en"].
            RealmList<String> defaultList = new RealmList<>();
            String defaultLang = Locale.getDefault().getLanguage();
            if (defaultLang.equals("es")) {
                defaultList.add(defaultLang);
            }else{
                defaultList.add("en");
            }
            return defaultList;
        }
        return realmGet$preferredLanguages();
    }

    public String getProfileImageURL() {
        return realmGet$profileImageURL();
    }

    public String getStatus() {
        return realmGet$status();
    }

    public String getToken() {
        return token;
    }

    public void setAndroidToken(String androidToken) {
        this.realmSet$androidToken(androidToken);
    }

    public void setBirthday(Date birthday) {
        this.realmSet$birthday(birthday);
    }

    public void setEmail(String email) {
        this.realmSet$email(email);
    }

    public void setGender(Contact.Gender gender) {
        // Stores gender.toString(); a null argument throws NullPointerException, so gender cannot
        // be cleared through this setter.
        this.realmSet$gender(gender.toString());
    }

    public void setId(String id) {
        this.realmSet$id(id);
    }

    public void setName(String name) {
        this.realmSet$name(name);
    }

    public void setPreferredAgeHigh(int preferredAgeHigh) {
        this.realmSet$preferredAgeHigh(preferredAgeHigh);
    }

    public void setPreferredAgeLow(int preferredAgeLow) {
        this.realmSet$preferredAgeLow(preferredAgeLow);
    }

    public void setPreferredGender(int preferredGender) {
        this.realmSet$preferredGender(preferredGender);
    }

    public void setPreferredLanguages(RealmList<String> preferredLanguages) {
        this.realmSet$preferredLanguages(preferredLanguages);
    }

    public void setProfileImageURL(String profileImageURL) {
        this.realmSet$profileImageURL(profileImageURL);
    }

    public void setStatus(String status) {
        this.realmSet$status(status);
    }

    public void setToken(String token) {
        this.token = token;
    }



    @Override
    public String realmGet$androidToken() {
        return androidToken;
    }

    @Override
    public Date realmGet$birthday() {
        return birthday;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$gender() {
        return gender;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$internalID() {
        return internalID;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$preferredAgeHigh() {
        return preferredAgeHigh;
    }

    @Override
    public int realmGet$preferredAgeLow() {
        return preferredAgeLow;
    }

    @Override
    public int realmGet$preferredGender() {
        return preferredGender;
    }

    @Override
    public RealmList realmGet$preferredLanguages() {
        return preferredLanguages;
    }

    @Override
    public String realmGet$profileImageURL() {
        return profileImageURL;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$androidToken(String androidToken) {
        this.androidToken = androidToken;
    }

    @Override
    public void realmSet$birthday(Date birthday) {
        this.birthday = birthday;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$gender(String gender) {
        this.gender = gender;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$internalID(int id) {
        this.internalID = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$preferredAgeHigh(int preferredAgeHigh) {
        this.preferredAgeHigh = preferredAgeHigh;
    }

    @Override
    public void realmSet$preferredAgeLow(int preferredAgeLow) {
        this.preferredAgeLow = preferredAgeLow;
    }

    @Override
    public void realmSet$preferredGender(int preferredGender) {
        this.preferredGender = preferredGender;
    }

    @Override
    public void realmSet$preferredLanguages(RealmList preferredLanguages) {
        this.preferredLanguages = preferredLanguages;
    }

    @Override
    public void realmSet$profileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }





}
