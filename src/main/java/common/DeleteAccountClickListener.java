/*
 * Handles the confirming button of the delete-account dialog. A click asks the server to delete
 * the account asynchronously, and only a successful reply wipes the local database and preferences
 * and returns to MainActivity. A network failure shows a toast, while an HTTP error reply changes
 * nothing and shows nothing.
 */
package common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.brivafen.chaskapp.MainActivity;
import com.brivafen.chaskapp.R;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Confirms the account's deletion: the server forgets the user, then the local database and
 * preferences are cleared and the app starts over at MainActivity.
 */
public class DeleteAccountClickListener implements DialogInterface.OnClickListener {

    /**
     * This is kept for the toast and the restart, which run in the callback after the dialog may
     * already be gone.
     */
    private final Activity activity;

    public DeleteAccountClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The token must be read here, before anything is cleared, or the request would go out
        // without authorization.
        FlukyApi.createService().deleteUserAccount(UserPreferences.getAuthorization(activity))
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        if (response.isSuccessful()) {
                            // Local data is wiped only after the server has agreed, so a refused
                            // request leaves the app fully usable.
                            DBHelper.deleteDatabase(activity);
                            UserPreferences.clearSharedPreferences(activity);
                            Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                            // CLEAR_TOP finishes any activities above an existing MainActivity in
                            // the task, so the user does not return to screens of the deleted
                            // account.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        Toast.makeText(activity, R.string.error_connecting_server, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
