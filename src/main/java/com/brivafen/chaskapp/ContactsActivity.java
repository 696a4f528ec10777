/*
 * Lists the user's conversations and lets the user open one in the chat screen or, from a
 * long-press context menu, block, unblock or delete its contact. The context menu records the
 * chosen conversation. Each menu action sends a block request to the server through FlukyApi, and
 * blockCallback applies the server's answer to the local database and the list. Deleting first
 * blocks the contact on the server and then, once that succeeds, removes the conversation locally
 * and reloads the list. The database helper is obtained lazily and released when the activity is
 * destroyed.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class ContactsActivity extends OnlineStatusActivity {

    private ConversationAdapter adapter;
    private DBHelper dbHelper = null;

    private Conversation conversation;
    private Contact contact;
    /** The conversation of the block request in progress, which blockCallback acts on. */
    private Conversation pendingConversation;

    /**
     * Tells blockCallback whether a successful answer should delete the conversation or only store
     * the new blocked state. The callback clears it after deleting.
     */
    boolean deleteRequested = false;


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_contacts_block_contact:
                // Cleared so that an earlier delete request whose call never succeeded cannot turn
                // this plain block into a delete.
                deleteRequested = false;
                updateBlocked(true);
                return true;
            case R.id.context_contacts_unblock_contact:
                deleteRequested = false;
                updateBlocked(false);
                return true;
            case R.id.context_contacts_delete_contact:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage("You won't be able to recover this contact neither receive their messages")
                        .setTitle("Delete contact?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK sets the flag; CANCEL does nothing. The contact is blocked on
                        // the server first, and the local delete happens in blockCallback after
                        // that request succeeds.
                        deleteRequested = true;
                        updateBlocked(true);
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

     private retrofit2.Callback<Boolean> blockCallback = new retrofit2.Callback<Boolean>() {
        @Override
        public final void onResponse(retrofit2.Call<Boolean> call, retrofit2.Response<Boolean> response) {
            Boolean blocked = response.body();
            // Nothing changes unless the response is successful and carries a body. An error
            // status or an empty body is ignored without any message to the user.
            if(response.isSuccessful()) {
                if ((blocked != null)) {
                    try {
                        if(deleteRequested) {
                            deleteRequested = false;
                            // Deletes the conversation row, then reloads the whole list from the
                            // database, because the adapter still holds the removed conversation.
                            getDbHelper().getConversationDao().delete(pendingConversation);
                            loadConversations();
                        } else {
                            // The stored flag is the server's answer, not the requested value. For
                            // example, a block request that returns false leaves the contact
                            // unblocked locally.
                            pendingConversation.getContact().setBlocked(blocked);
                            getDbHelper().getContactDao().update(pendingConversation.getContact());
                            adapter.notifyDataSetChanged();
                        }
                    } catch (SQLException e) {
                        // A database error is only printed, so the list is not refreshed.
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public final void onFailure(retrofit2.Call<Boolean> call, Throwable t) {
            // Only failures such as network errors reach here. Local data and the list stay as
            // they were.
            Toast.makeText(ContactsActivity.this, R.string.block_error, Toast.LENGTH_LONG).show();
        }
    };

    final void updateBlocked(boolean value) {
        // Snapshots the current target so that a context menu opened before the answer arrives
        // cannot redirect the callback. Only one pending target is kept, so a second request sent
        // before the first returns replaces it.
        pendingConversation = conversation;

        FlukyApi.blockContact(
                UserPreferences.getAuthorization(this),
                contact,
                value).enqueue(blockCallback);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_list_contacts, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // These fields are the target of every menu action. They are overwritten each time a
        // context menu opens; a request already sent keeps its own target in pendingConversation.
        conversation = adapter.getConversation(info.position);
        contact = conversation.getContact();

        boolean blocked = contact.isBlocked();
        // Exactly one of block and unblock is shown, matching the contact's current stored state.
        menu.findItem(R.id.context_contacts_block_contact).setVisible(!blocked);
        menu.findItem(R.id.context_contacts_unblock_contact).setVisible(blocked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The adapter must exist before loadConversations runs, because the loader's listener
        // skips updating when the adapter is null.
        adapter = new ConversationAdapter(this);

        ListView listView = (ListView) findViewById(R.id.contactsListView);
        listView.setAdapter(adapter);

        AdapterView.OnItemClickListener onItemClickListener =
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long conversationId) {

                        Intent intent = new Intent(ContactsActivity.this, ChatActivity.class);
                        // The row id supplied by the adapter is narrowed to int and passed as the
                        // conversation extra for ChatActivity.
                        intent.putExtra(IntentExtras.CONVERSATION_ID, (int) conversationId);
                        ContactsActivity.this.startActivity(intent);
                    }
                };

        // Registering the list makes a long press on a row open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false marks the long press as not handled by this listener.
                return false;
            }
        });

        loadConversations();
    }

    private void loadConversations() {
        ConversationsLoader conversationsLoader =
                new ConversationsLoader(ContactsActivity.this,
                        new ConversationsLoader.OnConversationsLoadedListener() {
                            @Override
                            public void onConversationsLoaded(ArrayList<Conversation> conversations) {
                                if (adapter != null) {
                                    // The loaded list replaces the adapter's whole data set rather
                                    // than merging with it.
                                    adapter.conversations = conversations;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

        conversationsLoader.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released only if getDbHelper acquired one, keeping OpenHelperManager's
        // acquire and release calls balanced.
        if(dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /**
     * Menu Callbacks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private DBHelper getDbHelper() {
        // The helper is acquired on first database use and reused until onDestroy releases it.
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }
        return dbHelper;
    }
}
