/*
 * Models a chat contact stored in the ORMLite table "user" and also mapped by Gson for server
 * calls. Fields marked DatabaseField become columns; location and androidToken are not columns and
 * reach other components only through the parcel wrapper or JSON. The locked flag changes what the
 * profile accessors return: a locked contact hides its stored image path and shows a gender mask
 * instead of the default avatar.
 */
package com.brivafen.chaskapp.dataModel;

import android.content.Context;
import android.location.Location;

import com.brivafen.chaskapp.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class Contact {

    /**
     * The serverId column name, kept as a constant so queries can filter on it.
     */
    public static final String CONTACT_SERVER_ID_FIELD = "serverId";

    public enum Gender {
        /**
         * The SerializedName values fix the JSON spelling of each constant, so renaming a constant
         * does not change what the server sees.
         */
        @SerializedName("MALE") MALE,
        @SerializedName("FEMALE") FEMALE;

        /**
         * Resolves a localized label: MALE gets R.string.male and any other value gets
         * R.string.female.
         */
        public final String toString(Context context) {
            return this.equals(MALE) ? context.getResources().getString(R.string.male) :
                    context.getResources().getString(R.string.female);
        }
    }

    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_TYPING = "typing";

    /**
     * The database assigns this id when the row is created.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private Gender gender;

    @DatabaseField
    private boolean blocked;

    @DatabaseField
    private String name;

    @DatabaseField
    private String profileImagePath;

    @DatabaseField
    private long profileUpdated;

    /**
     * Location has no DatabaseField, so it is never saved to the table and is null on contacts
     * loaded from it.
     */
    @Expose
    private Location location;

    @DatabaseField
    private boolean locked;

    @DatabaseField(columnName = CONTACT_SERVER_ID_FIELD)
    private String serverId;

    @DatabaseField
    private String profileImageURL;

    @DatabaseField
    private long birthday;

    /**
     * Not a column and has no getter; it reaches other code only through JSON or the parcel.
     */
    private String androidToken;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getProfileImagePath() {
        // While the contact is locked, null is returned even if a path is stored.
        return locked ? null : profileImagePath;
    }

    public void setProfileImagePath(String profileImagePath) {
        this.profileImagePath = profileImagePath;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public long getProfileUpdated() {
        return profileUpdated;
    }

    public void setProfileUpdated(long profileUpdated) {
        this.profileUpdated = profileUpdated;
    }

    public void setAndroidToken(String androidToken) {
        this.androidToken = androidToken;
    }

    public int getProfileImageResource() {
        // A locked contact shows a mask matching its gender, with FEMALE or any value other than
        // MALE giving the female mask; an unlocked one gets the generic account icon.
        if (locked) {
            return gender.equals(Gender.MALE) ? R.drawable.male_mask : R.drawable.female_mask;
        } else {
            return R.drawable.ic_action_account_circle;
        }
    }
}
