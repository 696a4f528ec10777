/*
 * Uploads the edit form's picture and passes its download URL to ImageUploadCallback, in two
 * asynchronous steps. The image is first uploaded through ImageUtils, and then the uploaded
 * reference is asked for its URL. A failure in either step goes to the same listener and then to
 * callback.onFailure. The callback must be assigned before upload() is called.
 */
package upload;

import android.content.Context;
import android.net.Uri;

import com.brivafen.chaskapp.common.ImageUtils;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;

import common.ImageUploadCallback;

/**
 * Uploads the form's new profile picture to the user's profileImages folder and hands its
 * download URL to the callback.
 */
public class ImageUploader {

    /**
     * upload() reads callback.fragment.imageUri at once, so a null callback throws before anything
     * is sent.
     */
    public ImageUploadCallback callback;
    private final Context context;

    public ImageUploader(Context context) {
        this.context = context;
    }

    public void upload() {
        final OnFailureListener failure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        };
        // For example, the user id "u1" gives the folder "/u1/profileImages/".
        String folder = "/" + UserPreferences.getUserId(context) + "/profileImages/";
        ImageUtils.uploadImage(callback.fragment.imageUri, folder)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        // Fetching the download URL is a second request made after the upload
                        // completes, and its failure is also routed to failure.
                        snapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUrl) {
                                callback.onUploaded(downloadUrl);
                            }
                        }).addOnFailureListener(failure);
                    }
                })
                .addOnFailureListener(failure);
    }
}
