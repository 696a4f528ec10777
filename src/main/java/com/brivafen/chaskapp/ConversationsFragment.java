/*
 * Lists the user's open conversations and lets the user open, block, unblock or delete one.
 * onResume registers refreshReceiver and calls loadConversations, which runs an open-only
 * ConversationsLoader and swaps the result into the adapter. A new-contact broadcast prepends one
 * conversation. The context menu records selectedConversation and selectedContact, and the block
 * call and delete dialog listeners read them later. dbHelper is acquired on first use and released
 * in onDestroy.
 */
package com.brivafen.chaskapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.brivafen.chaskapp.common.BroadcastActions;
import com.brivafen.chaskapp.common.IntentExtras;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows the list of current Conversations of this user
 */
public final class ConversationsFragment extends Fragment {

    /**
     * Obtained lazily through getDbHelper and released in onDestroy(). Null means this fragment holds no
     * helper reference.
     */
    DBHelper dbHelper = null;
    /**
     * Created in onCreateView. The callbacks, the receiver and the loader listener all dereference
     * it.
     */
    private ConversationAdapter conversationAdapter = null;
    /**
     * Set by onCreateContextMenu. It is package-visible so ConfirmDeleteListener can soft-delete
     * it.
     */
    Conversation selectedConversation;
    /**
     * The contact of the row the context menu was last opened on; the block menu items act on it.
     */
    private Contact selectedContact;
    /** The contact of the block request in progress, which blockCallback acts on. */
    private Contact pendingContact;

    /**
     * Stores and redraws the blocked value that the server returns, not the value that was
     * requested. An unsuccessful status or a null body changes nothing and shows no message.
     */
    private Callback<Boolean> blockCallback = new Callback<Boolean>() {
        @Override
        public final void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Boolean blocked = response.body();
            // successful HTTP response with a body
            if (response.isSuccessful() && blocked != null) {
                try {
                    // The adapter reads contact.isBlocked() on redraw, so notifyDataSetChanged
                    // shows or hides the blocked label.
                    pendingContact.setBlocked(blocked);
                    getDbHelper().getContactDao().update(pendingContact);
                    conversationAdapter.notifyDataSetChanged();
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        @Override
        public final void onFailure(Call<Boolean> call, Throwable t) {
            // The isAdded check keeps the Toast from using a context after the fragment has been
            // detached.
            if (isAdded()) Toast.makeText(getContext(), R.string.block_error, Toast.LENGTH_LONG).show();
        }
    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("ConversationsFragment", "refresh conversations adapter");
            // Falls back to -1 if the broadcast carries no conversation id.
            int conversationId = intent.getIntExtra(IntentExtras.CONVERSATION_ID, -1);
            // add the new conversation at the beginning of list
            try {
                Conversation conversation = getDbHelper().getConversationDao().queryForId(conversationId);
                // Inserted at index 0 without sorting. The next loadConversations re-sorts the
                // list by last activity.
                conversationAdapter.conversations.add(0, conversation);
                conversationAdapter.notifyDataSetChanged();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_conversations, container, false);

        ListView listview = (ListView) rootView.findViewById(R.id.conversationsListView);
        conversationAdapter = new ConversationAdapter(getActivity());
        listview.setAdapter(conversationAdapter);

        // Routes long-presses to onCreateContextMenu, which needs AdapterContextMenuInfo from this
        // ListView.
        listview.setOnCreateContextMenuListener(this);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // id comes from ConversationAdapter.getItemId, the conversation's database id.
                intent.putExtra(IntentExtras.CONVERSATION_ID, (int) id);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Consumes the settings item without doing anything.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only a fragment that obtained the helper through getDbHelper releases it. This pairs
        // each OpenHelperManager.getHelper with exactly one releaseHelper.
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    @Override
    public final void onPause() {
        // Without an activity nothing is unregistered. The registration in onResume was skipped in
        // the same case.
        Activity activity = getActivity();
        if (activity != null) {
            // Pairs with the registration in onResume(), so the receiver is never registered twice.
            activity.unregisterReceiver(refreshReceiver);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        Log.d("ConversationsFragment", "conversations fragment resume");
        // Only NEW_CONTACT_ACTION broadcasts reach refreshReceiver.
        IntentFilter updateIntentFilter = new IntentFilter(BroadcastActions.NEW_CONTACT_ACTION);
        Activity activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(refreshReceiver, updateIntentFilter);
        }
        // Reloads on every resume, so changes made elsewhere, such as in a chat, show up when the
        // user returns.
        loadConversations();
        super.onResume();
    }

    void loadConversations() {
        // load opened conversations asynchronously
        ConversationsLoader loader = new ConversationsLoader(getContext(),
                new ConversationsLoader.OnConversationsLoadedListener() {
                    @Override
                    public void onConversationsLoaded(final ArrayList<Conversation> conversations) {
                        // The result arrives asynchronously and may come after the fragment is
                        // detached. A null list means the query failed, and the current rows are
                        // kept.
                        if (isAdded() && conversations != null) {
                            conversationAdapter.conversations = conversations;
                            conversationAdapter.notifyDataSetChanged();
                        }
                    }
                });
        // Must be set before execute(), since doInBackground reads it on the worker thread.
        loader.openOnly = true;
        loader.execute();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        Activity activity = getActivity();
        if (activity != null) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.context_list_conversations, menu);
        }

        // The ListView's context menu info gives the position of the long-pressed row in the
        // adapter list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        selectedConversation = conversationAdapter.getConversation(info.position);
        selectedContact = selectedConversation.getContact();
        boolean blocked = selectedContact.isBlocked();
        MenuItem blockItem = menu.findItem(R.id.context_conversations_block_contact);
        // Exactly one of block and unblock is shown, matching the contact's current blocked state.
        blockItem.setVisible(!blocked);
        MenuItem unblockItem = menu.findItem(R.id.context_conversations_unblock_contact);
        unblockItem.setVisible(blocked);

    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.context_conversations_block_contact:
                // block contact
                setContactBlocked(true);
                return true;

            case R.id.context_conversations_unblock_contact:
                // unblock contact
                setContactBlocked(false);
                return true;

            case R.id.context_conversations_delete_chat:
                final Activity activity = getActivity();
                if (activity != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    // The confirmation names the contact. OK and CANCEL go to listeners that read
                    // selectedConversation from this fragment.
                    alertDialog.setMessage(getActivity().getString(R.string.delete_contact_confirm, selectedConversation.getContact().getName()));
                    alertDialog.setPositiveButton("OK", new ConfirmDeleteListener(this));
                    alertDialog.setNegativeButton("CANCEL", new CancelDeleteListener(this));
                    alertDialog.create().show();
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void setContactBlocked(final boolean blocked) {
        // Asynchronous. blockCallback applies the result to this contact when the reply arrives.
        pendingContact = selectedContact;
        FlukyApi.blockContact(UserPreferences.getAuthorization(getActivity()), selectedContact, blocked).enqueue(blockCallback);
    }

    DBHelper getDbHelper() {
        // The helper is acquired on first use; onDestroy releases it.
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(getActivity(), DBHelper.class);
        }
        return dbHelper;
    }

}
