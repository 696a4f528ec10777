package com.brivafen.chaskapp.common;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.brivafen.chaskapp.dataModel.Contact;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Picture files of the app (shared through its FileProvider), profile pictures, and uploads to
 * the storage.
 */
public final class ImageUtils {

    private static final String FILE_PROVIDER_AUTHORITY = "com.brivafen.chaskapp.fileprovider";

    private ImageUtils() {
    }

    /**
     * A new, not yet written file in the images folder that the FileProvider shares.
     */
    public static File createImageFile(Context context) {
        File folder = new File(context.getFilesDir(), "images");
        folder.mkdirs();
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    public static Uri createImageUri(Context context) {
        return getUriForFile(context, createImageFile(context));
    }

    /**
     * The contact's picture, or its placeholder while it is locked or has none.
     */
    public static void loadProfileImage(Contact contact, ImageView imageView) {
        if (contact.isLocked() || contact.getProfileImageURL() == null) {
            imageView.setImageResource(contact.getProfileImageResource());
        } else {
            Picasso.get().load(contact.getProfileImageURL())
                    .placeholder(contact.getProfileImageResource())
                    .into(imageView);
        }
    }

    /**
     * Uploads the picture into the storage folder, e.g. "/userId/transfers/", under its file name.
     */
    public static Task<UploadTask.TaskSnapshot> uploadImage(Uri uri, String folder) {
        return FirebaseStorage.getInstance().getReference(folder + uri.getLastPathSegment()).putFile(uri);
    }

    public static Task<UploadTask.TaskSnapshot> uploadImageFromPath(String path, String folder) {
        return uploadImage(Uri.parse(path), folder);
    }
}
