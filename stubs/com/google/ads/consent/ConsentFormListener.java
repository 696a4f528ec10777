// Stand-in for Google's Consent SDK ConsentFormListener: callbacks of the stand-in ConsentForm.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed() {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
