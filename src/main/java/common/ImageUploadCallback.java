package common;

import android.net.Uri;
import android.widget.Toast;

import com.brivafen.chaskapp.R;
import com.brivafen.chaskapp.profile.EditProfileFragment;

/**
 * Ends the profile picture's upload: the user gets the picture's download URL and is saved on the
 * server, or the save fails.
 */
public class ImageUploadCallback {

    public final EditProfileFragment fragment;

    public ImageUploadCallback(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    public void onUploaded(Uri downloadUrl) {
        fragment.user.setProfileImageURL(downloadUrl.toString());
        fragment.updateUserOnServer();
    }

    public void onFailure(Exception e) {
        Toast.makeText(fragment.getContext(), R.string.ERROR_CreatingUser, Toast.LENGTH_LONG).show();
        fragment.hideProgressDialog();
        fragment.submitCallback.onFailure(e);
    }
}
