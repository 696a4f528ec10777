// Stand-in for Firebase Storage: keeps files in a local folder (filesDir/firebase-storage) instead of the cloud.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseContext;

import java.io.File;
import java.io.IOException;

/**
 * Only the no-argument getInstance exists here; the library also offers per-app and per-bucket
 * instances.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Context context;
    private final File root;

    private FirebaseStorage(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage(FirebaseContext.getApplicationContext());
        }
        return instance;
    }

    public StorageReference getReference(String path) {
        String relative = path == null ? "" : path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        File file = new File(root, relative);
        if (!isInsideRoot(file)) {
            throw new IllegalArgumentException("Path is outside the storage folder: " + path);
        }
        return new StorageReference(context, file);
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a download URL of this storage: " + url);
        }
        File file = new File(uri.getPath());
        if (!isInsideRoot(file)) {
            throw new IllegalArgumentException("Not a download URL of this storage: " + url);
        }
        return new StorageReference(context, file);
    }

    private boolean isInsideRoot(File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
