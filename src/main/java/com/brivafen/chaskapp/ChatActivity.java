/*
 * Shows one chat conversation stored in the local ORMLite database: it lists its messages, sends
 * text and images, and keeps the toolbar in step with the contact's online status, profile lock
 * progress and block state. onCreate finds the conversation and fills the list adapter with the
 * first page of messages. onResume registers three broadcast receivers and asks the server for the
 * contact's status, and onPause unregisters them. Each outgoing message passes through
 * prepareOutgoingMessage, saveMessage and addMessageToList. A text message goes to MessageSender
 * at once, while an image is sent only after its upload returns a download URL. The conversation,
 * the adapter, the lock counters and a lazily acquired DBHelper are shared by all of these paths.
 */
package com.brivafen.chaskapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.FloatingActionButton;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brivafen.chaskapp.common.BroadcastActions;
import com.brivafen.chaskapp.common.DateUtils;
import com.brivafen.chaskapp.common.EndlessScrollListener;
import com.brivafen.chaskapp.common.ImageUtils;
import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.connex.MessageSender;
import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.parceler.Parcels;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides being an activity, it receives image taps from the message adapter and keyboard and
 * input events from the emoji fragment.
 */
public class ChatActivity extends OnlineStatusActivity implements ChatMessageAdapter.OnImageClickListener,
        EmojiconsFragment.EmojiconsListener
{
	private DBHelper dbHelper = null;
	private Conversation conversation;
	ChatMessageAdapter messageAdapter = null;
	private Toolbar toolbar = null;
	/**
	 * Counts qualifying incoming messages while the contact is locked. It is capped at 15 and
	 * added to sentLockCount to give the toolbar progress.
	 */
	private int receivedLockCount;
	/**
	 * Counts qualifying outgoing messages while the contact is locked, also capped at 15.
	 */
	private int sentLockCount = 0;
	private ProgressBar progressBar;
	private EmojiconsFragment emojiconsFragment;
	private ImageView emojiToggleImage;
	private FloatingActionButton sendButton;
	/**
	 * Set in onCreateOptionsMenu and read by blockCallback to switch between the block and unblock
	 * items.
	 */
	private Menu optionsMenu;
	
	/**
	 * Registered with priority 2 in onResume. It handles a new-message broadcast only when the
	 * broadcast is for the open conversation. Broadcasts for other conversations are left alone.
	 */
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			int conversationId = intent.getIntExtra(IntentExtras.CONVERSATION_ID, -1);
			
			if(conversationId == conversation.getId())
			{
				int messageId = intent.getIntExtra(IntentExtras.MESSAGE_ID, -1);
				
				try
				{
					// Loads the message row by the id in the broadcast, because the broadcast
					// carries only ids.
					ChatMessage msg = getDbHelper().getChatMessageDao().queryForId(messageId);
					addMessageToList(msg);
					// Saves the initMessage flag that addMessageToList has just set on the
					// message.
					getDbHelper().getChatMessageDao().update(msg);
					markConversationRead();
					
					if(!conversation.isOpen())
					{
						conversation.setOpen(true);
						getDbHelper().getConversationDao().update(conversation);
					}
					
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
				
				// Stops lower-priority receivers of this ordered broadcast from handling a message
				// that is already on screen.
				abortBroadcast();
			}
		}
	};
	
	/**
	 * Rewrites the toolbar subtitle when a status broadcast names this conversation's contact.
	 */
	private final BroadcastReceiver userStatusReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String userId = intent.getStringExtra(IntentExtras.USER_ID);
			
			if(conversation.getContact().getServerId().equals(userId))
			{
				String status = intent.getStringExtra(IntentExtras.USER_STATUS);
				String subTitleText = null;
				
				if(status != null)
				{
					// The status is "online", "typing", or otherwise a number of milliseconds,
					// which becomes a relative "last seen" day plus a short time.
					switch(status)
					{
						case "online" :
							subTitleText = getResources().getString(R.string.contact_online);
							break;
						
						case "typing" :
							subTitleText = getString(R.string.typing);
							break;
						
						default :
							Date date = new Date(Long.parseLong(status));
							
							subTitleText = getString(R.string.last_seen,
									DateUtils.formatRelativeDate(date, ChatActivity.this, false).toLowerCase(),
									SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(date));
							break;
					}
					
					TextView subtitle = (TextView)findViewById(R.id.toolbarSubtitle);
					subtitle.setText(subTitleText);
				}
			}
		}
	};
	
	/**
	 * When the broadcast names this contact, it marks the in-memory contact unlocked, reloads the
	 * toolbar picture, hides the lock progress bar and shows a toast.
	 */
	private final BroadcastReceiver unlockReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String userId = intent.getStringExtra(IntentExtras.USER_ID);
			
			Contact contact = conversation.getContact();
			
			if(conversation.getContact().getServerId().equals(userId))
			{
				contact.setLocked(false);
				ImageUtils.loadProfileImage(contact, (ImageView)findViewById(R.id.iconToolbar));
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ChatActivity.this, String.format(getString(R.string.user_profile_unlocked), contact.getName()), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Handles the status request made in onResume with the same mapping as userStatusReceiver.
	 * Failures are ignored, so the subtitle keeps its previous text.
	 */
	private final Callback<String> userStatusCallback = new Callback<String>()
	{
		@Override
		public void onResponse(Call<String> call, Response<String> response)
		{
			if(toolbar != null)
			{
				if(response.isSuccessful())
				{
					String status = response.body();
					
					if(status != null)
					{
						String subTitleText = null;
						
						switch(status)
						{
							case "online" :
								subTitleText = getResources().getString(R.string.contact_online);
								break;
							
							case "typing" :
								subTitleText = getString(R.string.typing);
								break;
							
							default :
								Date date = new Date(Long.parseLong(status));
								subTitleText = getString(R.string.last_seen,
										DateUtils.formatRelativeDate(date, ChatActivity.this, false).toLowerCase(),
										SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(date));
								break;
						}
						
						TextView subtitle = (TextView)findViewById(R.id.toolbarSubtitle);
						subtitle.setText(subTitleText);
					}
					
				}
			}
		}
		
		@Override public void onFailure(Call<String> call, Throwable t)
		{
		
		}
	};
	
	/**
	 * The server answers with the block state now in force. That state is written to the contact
	 * row, and the menu is updated so that only the opposite action shows.
	 */
	private final Callback<Boolean> blockCallback = new Callback<Boolean>()
	{
		@Override
		public void onResponse(Call<Boolean> call, Response<Boolean> response)
		{
			if(response.isSuccessful())
			{
				Boolean blocked = response.body();
				
				if(blocked != null)
				{
					Contact contact = conversation.getContact();
					contact.setBlocked(blocked);
					
					try
					{
						getDbHelper().getContactDao().update(contact);
						
						optionsMenu.findItem(R.id.action_block).setVisible(!blocked);
						optionsMenu.findItem(R.id.action_unblock).setVisible(blocked);
						
						if(blocked)
						{
							Toast.makeText(ChatActivity.this, R.string.contact_blocked, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ChatActivity.this, R.string.contact_unblocked, Toast.LENGTH_SHORT).show();
						}
					}
					catch(SQLException e)
					{
						e.printStackTrace();
					}
					
				}
			}
		}
		
		@Override
		public void onFailure(Call<Boolean> call, Throwable t)
		{
			Toast.makeText(ChatActivity.this, R.string.block_error, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Typing notifications are fire-and-forget, so both the response and a failure are ignored.
	 */
	private final Callback<String> typingCallback = new Callback<String>()
	{
		@Override public void onResponse(Call<String> call, Response<String> response)
		{
			//do nothing
		}
		
		@Override public void onFailure(Call<String> call, Throwable t)
		{
		
		}
	};
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_chat);
		
		// -1 means no id was found. A saved "conversationId" wins over the intent extra.
		int conversationId = -1;
		
		if(savedInstanceState != null)
		{
			conversationId = savedInstanceState.getInt("conversationId", -1);
		}
		
		if(conversationId == -1)
		{
			conversationId = getIntent().getIntExtra(IntentExtras.CONVERSATION_ID, -1);
		}
		
		try
		{
			Dao<Conversation, Integer> conversationDao = getDbHelper().getConversationDao();
			conversation = conversationDao.queryForId(conversationId);
			
			// With no matching row, the activity logs the id and closes before anything reads the
			// null conversation.
			if(conversation == null)
			{
				Crashlytics.log("Error, conversation not found with id: " + conversationId);
				finish();
				return;
			}
			
			// Clears the new-conversation flag the first time the conversation is opened.
			if(conversation.isNewConv())
			{
				conversation.setNewConv(false);
				conversationDao.update(conversation);
			}
			
			try
			{
				// Cancels every notification of the app, not only this conversation's. Any
				// exception is logged so that screen setup goes on.
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null)
				{
					notificationManager.cancelAll();
				}
			}
			catch(Exception e)
			{
				Crashlytics.logException(e);
			}
			
			toolbar = (Toolbar)findViewById(R.id.toolbar_chat_activity);
			
			if(toolbar != null)
			{
				final Contact contact = this.conversation.getContact();
				
				TextView toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);
				CharSequence contactName = contact.getName();
				toolbarTitle.setText(contactName);
				
				toolbar.setTitle("");
				
				ImageUtils.loadProfileImage(contact, (ImageView)findViewById(R.id.iconToolbar));
				progressBar = (ProgressBar)findViewById(R.id.progressBarToolbarChat);
				
				// For a locked contact the progress bar is filled by counting the stored messages.
				// Otherwise it is hidden.
				if(contact.isLocked())
				{
					countLockedMessages();
				}
				else
				{
					progressBar.setVisibility(View.INVISIBLE);
				}
				
				setSupportActionBar(toolbar);
				
				// The profile screen opens only for an unlocked contact, and the contact is passed
				// as a Parceler-wrapped extra.
				toolbar.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						if(contact.isLocked())
						{
							Toast.makeText(ChatActivity.this, R.string.profile_locked, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
							Parcelable clone = Parcels.wrap(contact);
							
							intent.putExtra(IntentExtras.PARCELABLE_CONTACT, clone);
							startActivity(intent);
						}
					}
				});
			}
			
			ActionBar actionBar = getDelegate().getSupportActionBar();
			
			if(actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			
			ListView listView = (ListView)findViewById(R.id.listView_messages);
			
			try
			{
				// Shows page 1, the first 50 messages. The scroll listener then passes higher page
				// numbers to loadMessagePage and appends each page to the adapter.
				ArrayList<ChatMessage> chatLogs = loadMessagePage(1);
				messageAdapter = new ChatMessageAdapter(this, chatLogs);
				listView.setAdapter(messageAdapter);
				
				listView.setOnScrollListener(new EndlessScrollListener()
				{
					@Override public void onLoadMore(int page)
					{
						try
						{
							ArrayList<ChatMessage> newMessages = loadMessagePage(page);
							messageAdapter.addMessages(newMessages);
							messageAdapter.notifyDataSetChanged();
							
						}
						catch(SQLException e)
						{
							e.printStackTrace();
						}
					}
				});
				
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
			
			EmojiconEditText messageInput = (EmojiconEditText)findViewById(R.id.edit_message);
			// inputWatcher is declared further down, but field initializers run at construction,
			// so it is already set here.
			messageInput.addTextChangedListener(inputWatcher);
			
			emojiconsFragment = (EmojiconsFragment)getSupportFragmentManager().findFragmentById(R.id.emojicons_fragment);
			emojiToggleImage = (ImageView)findViewById(R.id.show_hide_emojis_imageView);
			sendButton = (FloatingActionButton)findViewById(R.id.chat_send_button);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs every stored message of the conversation through updateUnlockProgress. The
	 * per-direction caps keep the total within 30 however long the history is.
	 */
	private void countLockedMessages()
	{
		//count locked messages;
		CloseableIterator<ChatMessage> iterator = conversation.getMessages().closeableIterator();
		
		while(iterator.hasNext())
		{
			updateUnlockProgress(iterator.next());
		}
		
		// Closes the iterator to release its database cursor.
		iterator.closeQuietly();
	}
	
	/**
	 * Returns up to pageSize messages, starting at the row reached by moving (pageNumber - 1) *
	 * pageSize places, so page 3 moves 100 places. The loop stops at 50 messages or when the
	 * iterator gives null.
	 */
	private ArrayList<ChatMessage> loadMessagePage(int pageNumber) throws SQLException
	{
		CloseableIterator<ChatMessage> iterator = conversation.getMessages().closeableIterator();
		ArrayList<ChatMessage> messages = new ArrayList<>();
		
		int pageSize = 50;
		int firstElementIndex = (pageNumber - 1) * pageSize;
		
		int i = 0;
		
		for(ChatMessage msg = iterator.moveRelative(firstElementIndex); msg != null && i < pageSize; msg = iterator.nextThrow(), i++)
		{
			messages.add(msg);
		}
		
		iterator.closeQuietly();
		
		return messages;
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.chat, menu);
		// Keeps the menu so that blockCallback can toggle items after an asynchronous reply.
		optionsMenu = menu;
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// The up arrow closes this screen and does not navigate to a parent.
		if(id == android.R.id.home)
		{
			finish();
			return true;
		}
		else if(id == R.id.action_block)
		{
			setContactBlocked(true);
		}
		else if(id == R.id.action_unblock)
		{
			setContactBlocked(false);
		}
		else if(id == R.id.action_clear_chat)
		{
			// Deletes each message row of the conversation and empties the adapter list. The
			// conversation row itself stays.
			try
			{
				Dao<ChatMessage, Integer> chatMessageDao = getDbHelper().getChatMessageDao();
				
				for(ChatMessage msg : conversation.getMessages())
				{
					chatMessageDao.delete(msg);
				}
				
				messageAdapter.messages = new ArrayList<>();
				messageAdapter.notifyDataSetChanged();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only sends the request. The contact and the menu change in blockCallback, once the server
	 * replies.
	 */
	private void setContactBlocked(boolean blocked)
	{
		Call<Boolean> call = FlukyApi.blockContact(UserPreferences.getAuthorization(this), conversation.getContact(), blocked);
		call.enqueue(blockCallback);
	}
	
	/**
	 * getDbHelper() acquires a helper when none is held, so the check always passes and each
	 * release matches an acquisition.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		if(getDbHelper() != null)
		{
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}
	
	/**
	 * Acquires the ORMLite helper on first use and reuses it until onDestroy releases it.
	 */
	final DBHelper getDbHelper()
	{
		if(dbHelper == null)
		{
			dbHelper = OpenHelperManager.getHelper(ChatActivity.this, DBHelper.class);
		}
		
		return dbHelper;
	}
	
	/**
	 * Click handler for the send button. Empty input means the button is showing the attachment
	 * icon, so it starts the image flow instead of sending text.
	 */
	public void sendMessage(View view)
	{
		EditText editTextMessage = (EditText)findViewById(R.id.edit_message);
		
		String messageContent = editTextMessage.getText().toString();
		
		if(messageContent.equals(""))
		{
			//se esta enviando un archivo multimedia
			if(conversation.getContact().isLocked())
			{
				Toast.makeText(this, R.string.unlock_attachments, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The cropper writes a JPEG to this uri, and onActivityResult reads it back under
			// request code 203.
			Uri outputFileUri = ImageUtils.createImageUri(this);
			
			CropImage.ActivityBuilder imageCropper = CropImage.activity()
					.setOutputCompressFormat(Bitmap.CompressFormat.JPEG);
			String sendTitle = getString(R.string.crop_activtiy_send);
			imageCropper.setCropMenuCropButtonTitle(sendTitle);
			imageCropper.setInitialCropWindowPaddingRatio(0.0F);
			
			CropImage.ActivityBuilder cropper = imageCropper.setOutputUri(outputFileUri);
			
			startActivityForResult(cropper.getIntent(this), 203);
			return;
		}
		
		// Type 1 marks a text message.
		ChatMessage msg = new ChatMessage();
		msg.setContent(messageContent);
		msg.setType(1);
		
		// Order matters: the message needs its sender, recipient, conversation and timestamp
		// before it is stored, sent and grouped in the list.
		prepareOutgoingMessage(msg);
		saveMessage(msg);
		
		MessageSender.sendNewMessage(this, msg);
		
		addMessageToList(msg);
		
		if(!conversation.isOpen())
		{
			conversation.setOpen(true);
			
			try
			{
				getDbHelper().getConversationDao().update(conversation);
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		// Clearing the field triggers inputWatcher, which sends "not typing" and puts back the
		// attachment icon.
		editTextMessage.setText("");//reset to empty
	}
	
	
	/**
	 * Appends a message and decides how it is grouped. Any message whose calendar day differs from
	 * the last shown message gets a date header and starts a new group, and so does the first
	 * message in an empty list. On the same day, a message from the same sender continues that
	 * sender's group (initMessage false). A message from the other party starts a new one
	 * (initMessage true).
	 */
	private void addMessageToList(ChatMessage msg)
	{
		ChatMessageAdapter adapter = messageAdapter;
		
		if(adapter.messages.size() > 0)
		{
			ChatMessage lastMessage = adapter.messages.get(adapter.messages.size() - 1);
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
			String messageDay = dayFormat.format(msg.getCreationTimeStamp());
			
			if(!dayFormat.format(lastMessage.getCreationTimeStamp()).equals(messageDay))
			{
				// first message of a new day
				adapter.addDateHeader(msg, false);
				msg.setInitMessage(true);
			}
			else if(lastMessage.getFromUserId().equals(msg.getFromUserId()))
			{
				msg.setInitMessage(false);
			}
			else
			{
				msg.setInitMessage(true);
			}
		}
		else
		{
			adapter.addDateHeader(msg, false);
			msg.setInitMessage(true);
		}
		
		adapter.messages.add(msg);
		
		messageAdapter.notifyDataSetChanged();
		
		// Live messages also count toward unlocking the profile.
		updateUnlockProgress(msg);
	}
	
	/**
	 * Counts only while the contact is locked and only messages longer than 10 characters, sorted
	 * into sent or received by the sender id. For example, 12 sent and 20 received messages give
	 * progress 12 + 15 = 27.
	 */
	private void updateUnlockProgress(ChatMessage msg)
	{
		Contact contact = conversation.getContact();
		
		if(contact.isLocked() && msg.getContent().length() > 10)
		{
			boolean OUTGOING = msg.getFromUserId().equals(UserPreferences.getUserId(this));
			
			if(OUTGOING && sentLockCount < 15)
			{
				sentLockCount++;
			}
			else if(!OUTGOING && receivedLockCount < 15)
			{
				receivedLockCount++;
			}
			
			progressBar.setProgress(sentLockCount + receivedLockCount);
		}
	}
	
	/**
	 * Fills in the fields of an outgoing message. The creation time is also what addMessageToList
	 * compares to find the day.
	 */
	private void prepareOutgoingMessage(ChatMessage msg)
	{
		msg.setFromUserId(UserPreferences.getUserId(getApplication()));
		msg.setToUserId(conversation.getContact().getServerId());
		msg.setConversation(conversation);
		msg.setCreationTimeStamp(new Date());
	}
	
	/**
	 * A failed insert is only logged, so callers still show and send the message.
	 */
	private void saveMessage(ChatMessage msg)
	{
		try
		{
			getDbHelper().getChatMessageDao().create(msg);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shows exactly one of block or unblock, based on the stored flag.
		boolean blocked = conversation.getContact().isBlocked();
		menu.findItem(R.id.action_block).setVisible(!blocked);
		menu.findItem(R.id.action_unblock).setVisible(blocked);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Unregisters the three receivers registered in onResume, so they are active only while the
	 * screen is in the foreground.
	 */
	@Override protected void onPause()
	{
		unregisterReceiver(newMessageReceiver);
		unregisterReceiver(userStatusReceiver);
		unregisterReceiver(unlockReceiver);
		
		super.onPause();
	}
	
	@Override protected void onResume()
	{
		IntentFilter filter = new IntentFilter(BroadcastActions.NEW_MESSAGE_ACTION);
		// Priority 2 lets newMessageReceiver see the ordered broadcast before lower-priority
		// receivers and abort it.
		filter.setPriority(2);
		registerReceiver(newMessageReceiver, filter);
		
		filter = new IntentFilter(BroadcastActions.UPDATE_USER_STATUS_ACTION);
		registerReceiver(userStatusReceiver, filter);
		
		filter = new IntentFilter(BroadcastActions.UNLOCKED_USER_ACTION);
		registerReceiver(unlockReceiver, filter);
		
		String auth = UserPreferences.getAuthorization(this);
		String userId = conversation.getContact().getServerId();
		
		Call<String> userStatusCall = FlukyApi.createService().userStatus(auth, userId);
		userStatusCall.enqueue(userStatusCallback);
		
		// Opening or returning to the chat resets its unread count.
		markConversationRead();
		
		super.onResume();
	}
	
	/**
	 * Sets the unread count to zero and saves the conversation row.
	 */
	private void markConversationRead()
	{
		conversation.setNumUnreadMessages(0);
		
		try
		{
			getDbHelper().getConversationDao().update(conversation);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The emoji fragment inserts into the same message field that sendMessage reads.
	 */
	@Override public final EmojiconEditText getEmojiconEditText()
	{
		return (EmojiconEditText)findViewById(R.id.edit_message);
	}
	
	/**
	 * The icon shows what a tap would switch to: the keyboard while it is showing, the emoji face
	 * otherwise.
	 */
	@Override public final void onKeyboardToggled(boolean isShowingKeyboard)
	{
		if(isShowingKeyboard)
		{
			emojiToggleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hardware_keyboard));
		}
		else
		{
			emojiToggleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_image_tag_faces));
		}
	}
	
	public void showHideEmojisPopup(View view)
	{
		emojiconsFragment.showHideEmojisPopup();
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 203 is the request code used in sendMessage to start the cropper.
		if(requestCode == 203)
		{
			CropImageView.CropResult result = CropImage.getActivityResult(data);
			
			if(resultCode == Activity.RESULT_OK)
			{
				final Uri uri = result.getUri();
				
				try
				{
					Bitmap bitmap = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
					
					int orientation = 0;
					
					if(parcelFileDescriptor != null)
					{
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						
						// The first decode only reads the image size, so that a sample size can be
						// chosen before any pixels are loaded.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
						
						final int TARGET_SIZE = 64;
						
						// downsample by the smallest power of two that reaches the smaller side ratio
						float optimalRatio = Math.min(options.outWidth / (float)TARGET_SIZE, options.outHeight / (float)TARGET_SIZE);
						int inSampleSize = 1;
						
						while(inSampleSize < optimalRatio)
						{
							inSampleSize = inSampleSize * 2;
						}
						
						options.inSampleSize = inSampleSize;
						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
						
						// Image rotation
						if(uri != null)
						{
							// The EXIF orientation is read from a separate stream, and only the
							// 90, 180 and 270 degree tags lead to a rotation.
							InputStream imageStream = getContentResolver().openInputStream(uri);
							
							if(imageStream != null)
							{
								ExifInterface exifInterface = new ExifInterface(imageStream);
								orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
								imageStream.close();
								
								if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
								{
									orientation = 90;
								}
								else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
								{
									orientation = 180;
								}
								else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
								{
									orientation = 270;
								}
								else
								{
									orientation = 0;
								}
							}
						}
						
						if(orientation > 0)
						{
							Matrix matrix = new Matrix();
							matrix.postRotate(orientation);
							
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
						
						parcelFileDescriptor.close();
					}
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The small thumbnail is compressed to JPEG at quality 40 and Base64-encoded
					// into the message content. The full image is sent by URL after the upload.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
					bitmap.recycle();
					
					byte[] byteArray = baos.toByteArray();
					
					final ChatMessage message = new ChatMessage();
					
					// Type 2 marks an image message. It is saved and shown in the UPLOADING state
					// before the upload starts.
					message.setType(2);
					message.setImagePath(uri.toString());
					message.setImageStatus(ChatMessage.ImageStatus.UPLOADING);
					
					String encodedImage = android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
					message.setContent(encodedImage);
					
					prepareOutgoingMessage(message);
					saveMessage(message);
					addMessageToList(message);
					
					// The upload path is "/", then the user id, then "/transfers/".
					String senderFolder = "/" + UserPreferences.getUserId(this) + "/transfers/";
					ImageUtils.uploadImage(uri, senderFolder).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
					{
						@Override public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
						{
							// The message is sent only once a download URL exists, and the URL
							// travels in the message. Either outcome is saved to the row so the
							// status persists.
							taskSnapshot.getStorage().getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>()
							{
								@Override public void onComplete(Task<Uri> task)
								{
									if(task.isSuccessful())
									{
										Uri uri = task.getResult();
										message.setImageStatus(ChatMessage.ImageStatus.UPLOADED);
										message.setImageURL(uri.toString());
										MessageSender.sendNewMessage(ChatActivity.this, message);
									}
									else
									{
										message.setImageStatus(ChatMessage.ImageStatus.UPLOAD_FAILED);
									}
									
									messageAdapter.notifyDataSetChanged();
									
									try
									{
										getDbHelper().getChatMessageDao().update(message);
									}
									catch(SQLException e)
									{
										e.printStackTrace();
									}
									
								}
							});
							
						}
						
					})
							.addOnFailureListener(new OnFailureListener()
							{
								// A failed upload marks the message UPLOAD_FAILED and saves it, so
								// no message is sent.
								@Override public void onFailure(Exception e)
								{
									message.setImageStatus(ChatMessage.ImageStatus.UPLOAD_FAILED);
									messageAdapter.notifyDataSetChanged();
									
									try
									{
										getDbHelper().getChatMessageDao().update(message);
									}
									catch(SQLException exc)
									{
										exc.printStackTrace();
									}
									
								}
							});
					
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				
			}
			else if(resultCode == 204)
			{
				Crashlytics.logException(result.getError());
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Downloads the tapped image to a new local file, then marks it DOWNLOADED with the local uri
	 * and saves the row. Only after a successful download is the storage object deleted. A failed
	 * download is only logged and leaves the message unchanged.
	 */
	@Override public final void onImageClick(final ChatMessage message)
	{
		FirebaseStorage storage = FirebaseStorage.getInstance();
		final StorageReference storageRef = storage.getReferenceFromUrl(message.getImageURL());
		
		final File imageFile = ImageUtils.createImageFile(ChatActivity.this);
		
		storageRef.getFile(imageFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
		{
			@Override public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
			{
				message.setImageStatus(ChatMessage.ImageStatus.DOWNLOADED);
				Uri uri = ImageUtils.getUriForFile(ChatActivity.this, imageFile);
				message.setImagePath(uri.toString());
				
				try
				{
					getDbHelper().getChatMessageDao().update(message);
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
				
				messageAdapter.notifyDataSetChanged();
				storageRef.delete();
			}
		}).addOnFailureListener(new OnFailureListener()
		{
			@Override public void onFailure(Exception e)
			{
				Log.e("ChatActivity", e.toString());
			}
		});
		
	}
	
	/**
	 * The input length at the last change, so the watcher reacts only when the field goes from
	 * empty to non-empty or back.
	 */
	private int previousInputLength = 0;
	
	private final TextWatcher inputWatcher = new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			//Do nothing
		}
		
		@Override public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			//Do nothing
		}
		
		// Typing "hi" sends one "typing" call, on the first character, and switches the button to
		// send. Clearing the field sends one "not typing" call and brings back the attachment icon
		// that sendMessage relies on.
		@Override public void afterTextChanged(Editable s)
		{
			if(s.length() > 0 && previousInputLength == 0)
			{
				Call<String> callTyping = FlukyApi.setTypingStatus(ChatActivity.this, conversation.getContact().getServerId(), true);
				callTyping.enqueue(typingCallback);
				sendButton.setImageDrawable(ContextCompat.getDrawable(ChatActivity.this, R.drawable.ic_content_send));
			}
			else if(s.length() == 0 && previousInputLength > 0)
			{
				Call<String> callTyping = FlukyApi.setTypingStatus(ChatActivity.this, conversation.getContact().getServerId(), false);
				callTyping.enqueue(typingCallback);
				sendButton.setImageDrawable(ContextCompat.getDrawable(ChatActivity.this, R.drawable.ic_file_attachment));
			}
			
			previousInputLength = s.length();
		}
	};
	
}
