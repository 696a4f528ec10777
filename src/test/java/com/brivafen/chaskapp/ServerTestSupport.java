package com.brivafen.chaskapp;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.firebase.storage.FirebaseStorage;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import chatserver.ChatServer;

/**
 * Runs a test against the chat server replacement on loopback, with the app pointed at it. As on a
 * device, retrofit hands its answers to the main thread (it does so when the VM is Dalvik).
 */
public abstract class ServerTestSupport {

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected ChatServer server;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // installed from the manifest on a device; the host leaves them to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps its paths per authority for the process, which outlives a test's files
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager()
                .resolveContentProvider("com.brivafen.chaskapp.fileprovider", PackageManager.GET_META_DATA));
        // the storage stand-in, too, keeps the files folder of the test that first used it
        ReflectionHelpers.setStaticField(FirebaseStorage.class, "instance", null);
        server = new ChatServer(0);
        System.setProperty(FlukyApi.SERVER_URL_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(FlukyApi.SERVER_URL_PROPERTY);
        server.stop();
        // the screens' loaders keep the database helper for the process, which outlives a test
        while (ReflectionHelpers.getStaticField(OpenHelperManager.class, "helper") != null) {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * A user created on the server and stored as this app's user, as the create-profile flow does.
     */
    protected OwnerInfo storeNewUser(String name, Contact.Gender gender, long birthday) throws IOException {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setGender(gender);
        contact.setBirthday(birthday);
        OwnerInfo owner = FlukyApi.createService().createUser(contact).execute().body();
        UserPreferences.storeUserId(context, owner.get_id());
        UserPreferences.storeToken(context, owner.getToken());
        UserPreferences.storeName(context, name);
        UserPreferences.storeGender(context, gender);
        UserPreferences.storeUserBirthday(context, birthday);
        return owner;
    }
}
