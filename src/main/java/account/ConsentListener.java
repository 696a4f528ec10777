package account;

import com.brivafen.chaskapp.profile.EditProfileActivity;
import com.google.ads.consent.ConsentFormListener;

/**
 * Shows the activity's consent form once it has loaded.
 */
public class ConsentListener extends ConsentFormListener {

    private final EditProfileActivity activity;

    public ConsentListener(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentFormLoaded() {
        activity.consentForm.show();
    }
}
