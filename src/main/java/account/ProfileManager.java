package account;

import android.content.Context;

import com.brivafen.chaskapp.dataModel.ChaskUser;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.UserPreferences;

import java.util.Date;

/**
 * The user's own profile as a ChaskUser, read from and saved to UserPreferences.
 */
public final class ProfileManager {

    private final Context context;

    private ProfileManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ProfileManager getInstance(Context context) {
        return new ProfileManager(context);
    }

    /**
     * The stored user, or null before a profile is created.
     */
    public ChaskUser getUser() {
        String id = UserPreferences.getUserId(context);
        if (id == null) {
            return null;
        }
        ChaskUser user = new ChaskUser();
        user.setId(id);
        user.setToken(UserPreferences.getToken(context));
        user.setAndroidToken(UserPreferences.getAndroidToken(context));
        user.setName(UserPreferences.getName(context));
        Contact.Gender gender = UserPreferences.getGender(context);
        if (gender != null) {
            user.setGender(gender);
        }
        long birthday = UserPreferences.getUserBirthday(context);
        if (birthday != 0) {
            user.setBirthday(new Date(birthday));
        }
        user.setProfileImageURL(UserPreferences.getProfileImageURL(context));
        return user;
    }

    public void saveUser(ChaskUser user) {
        UserPreferences.storeName(context, user.getName());
        UserPreferences.storeGender(context, user.getGender());
        UserPreferences.storeUserBirthday(context, user.getBirthday().getTime());
        UserPreferences.storeProfileImageURL(context, user.getProfileImageURL());
    }
}
