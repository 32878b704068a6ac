/*
 * Shows the signed-in user's chat conversations in a list and handles archiving, removing and
 * opening them. requestConversations fetches the list over HTTP, parses the JSON with Gson into a
 * ConversationStock, and marks each conversation with the current user's own side status. It then
 * binds the result to the ListView and attaches long-press, swipe-to-dismiss and tap handlers.
 * listConversations is the same list object as the parsed conversationList, so the removals done
 * by the dismiss and dialog handlers shift the positions seen by the tap handler too.
 * Pull-to-refresh, and an OK result from the archived screen, run the same request again with the
 * swipe spinner instead of the full-screen loader.
 */
package com.obmeza.android.ui.activities.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.hudomju.swipe.adapter.ListViewAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.Conversations;
import com.obmeza.android.models.ConversationsStatus;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.models.chat.Conversation;
import com.obmeza.android.models.chat.ConversationStock;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.DrawableBase;
import com.obmeza.android.ui.widgets.AmbatanaSwipeToRefreshLayout;
import com.obmeza.android.utils.HTTPHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.apache.http.Header;

public class UserMessagesListActivity extends DrawableBase {

	private AmbatanaSwipeToRefreshLayout swipeToRefresh;
	private boolean justBeenCreated;
	ConversationsAdapter conversationsAdapter;
	ArrayList<Conversations> conversations_list = new ArrayList<Conversations>();
	List<Conversation> listConversations = new ArrayList<Conversation>();
	AlertDialog dialog;
	private List<ParseObject> conversations;
	private ListView listView;

	/**
	 * Each conversation stores one status per participant, so this picks the side the current user
	 * is on. If the current user's id equals user_from's id, status_from is used; otherwise
	 * status_to is used, even when the user matches neither side.
	 */
	public void checkMyConversationsStatus(ConversationStock conversations){
		int status;
		//seta o status de todas as conversas
		for(Conversation conversation : conversations.conversationList){
			if(ParseUser.getCurrentUser().getObjectId().equals(conversation.getUser_from().getObjectId())){
				status = conversation.getStatus_from();
			}else{
				status = conversation.getStatus_to();
			}
			conversation.myConversationStatus = ConversationsStatus.getFromValue(status);	
			Log.d("LOGSTATUSCONVERSA", " status ->"+conversation.myConversationStatus.name());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState, boolean mustFinish) {
		// Setup runs only when the base class has not asked the activity to finish; onDestroy's
		// null check on swipeToRefresh depends on this.
		if (!mustFinish) {
			
			final Bundle data = this.getIntent().getExtras();
			if(data != null){
				// A push notification in the extras means the screen was opened from a
				// notification, so the click is tracked before the regular CHAT_LIST event.
				final PushNotification push = (PushNotification) data.get("push-notification");
				if(push != null){
					TrackerHelper.trackPushClicked(this, push, null);
				}
			}
			final EnumMap<TrackingEventParamKey, String> properties = new EnumMap<TrackingEventParamKey, String> (TrackingEventParamKey.class);
			 properties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
			 TrackerHelper.trackEvent(this, TrackingEvent.CHAT_LIST, properties);

			// listView must be assigned before requestConversations, because the response callback
			// binds the adapter to it.
			listView = (ListView) findViewById(R.id.container_conversations);
			requestConversations(false);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setTitle("Chat");
			getSupportActionBar().setDisplayUseLogoEnabled(false);

			Toolbar toolbar = null;
			// If the toolbar view is absent, the call on the null result throws and is caught, so
			// the rest of setup still runs.
			try {
				toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
				toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
				toolbar.setTitle("Chat");
				// A click anywhere on the toolbar closes the screen, not just the navigation icon.
				toolbar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						finish();

					}
				});
			} catch (Exception e) {

			}

			setupSwipeRefresh();
		}
	}

	/**
	 * A true refresh drives the swipe spinner, and false shows the full-screen loader instead;
	 * onFinish hides whichever one was shown. Each successful call builds a new adapter and
	 * replaces every list listener.
	 */
	private void requestConversations(final boolean refresh){
		
		if (refresh)
			showRefreshing();
		
		AsyncHttpClient client = new AsyncHttpClient();
		String urlChat = "http://chat.service.example/v1/api/chat/user/any/"+ParseUser.getCurrentUser().getObjectId()+"/conversations?status=1";
		Log.d("URLCHAT", urlChat);

		if (!refresh)
			findViewById(R.id.loader).setVisibility(View.VISIBLE);

		client.get(getApplicationContext(), urlChat,new RetainedResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					String result = new String(responseBody);
					Log.d("LOGRESULT", result);
					Gson gson = new Gson();

					final ConversationStock conversations = gson.fromJson(result, ConversationStock.class);
					Log.d("LOGRESULT", "--size--"+conversations.conversationList.size());

					// An empty result swaps the list for the empty-state layout; a non-empty one
					// swaps them back, so a later refresh can undo either state.
					if(conversations.conversationList.size() ==0){
						findViewById(R.id.empty_layout_for_conversations_list).setVisibility(View.VISIBLE);
						findViewById(R.id.container_conversations).setVisibility(View.GONE);
					}else{
						findViewById(R.id.empty_layout_for_conversations_list).setVisibility(View.GONE);
						findViewById(R.id.container_conversations).setVisibility(View.VISIBLE);
					}

					checkMyConversationsStatus(conversations);
					
					// This assigns the parsed list itself rather than a copy, which is why
					// removals from listConversations also change conversations.conversationList.
					listConversations = conversations.conversationList;
					conversationsAdapter = new ConversationsAdapter(getApplicationContext(), listConversations);
					listView.setAdapter(conversationsAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						}
					});

					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							Conversation cv = listConversations.get(position);
							String what = "from";
							// The status path segment must name the current user's side of the
							// conversation, using the same from/to rule as
							// checkMyConversationsStatus.
							if(ParseUser.getCurrentUser().getObjectId().equals(cv.getUser_from().getObjectId())){
								what = "from";
							}else{
								what = "to";
							}


							showDialogRemove(UserMessagesListActivity.this, "http://chat.service.example/v1/api/chat/conversation/"+cv.getObjectId()+"/"+what+"/status/3", position);
							return true;
						}
					});
					
					// Every row can be swiped away. The one-second dismiss delay leaves a window
					// in which tapping a row undoes the pending dismiss.
					final SwipeToDismissTouchListener<ListViewAdapter> touchListener = 
					        new SwipeToDismissTouchListener<>(
					            new ListViewAdapter(listView),
					            new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
					                @Override
					                public boolean canDismiss(int position) {
					                    return true;
					                }

					                @Override
					                public void onPendingDismiss(ListViewAdapter recyclerView, int position) {
					                }

					                @Override
					                public void onDismiss(ListViewAdapter view, int position) {
					                	
					                	try{
					                	
					                	// The row is removed locally before the POST is sent, so
					                	// the list does not wait for the server.
					                	Conversation cv = listConversations.get(position);
					                	 listConversations.remove(position);
					                	
					                	String what = "from";
										if(ParseUser.getCurrentUser().getObjectId().equals(cv.getUser_from().getObjectId())){
											what = "from";
										}else{
											what = "to";
										}
										
										HTTPHelper.AsyncPOST("http://chat.service.example/v1/api/chat/conversation/"+cv.getObjectId()+"/"+what+"/status/2", "");
										Log.d("LOGURL", "http://203.0.113.10:8080/chat/api/chat/conversation/"+cv.getObjectId()+"/"+what+"/status/2");
					                	
					                	// The adapter refresh is posted 22 ms later on the current
					                	// thread's looper. If anything above throws, the catch
					                	// refreshes the adapter at once instead.
					                	Runnable run = new Runnable() {

											public void run() {
												conversationsAdapter.notifyDataSetChanged();
											}
										};
										Handler handle = new Handler();
										handle.postDelayed(run, 22);
					                	}catch(Exception e){
					                		e.printStackTrace();
					                		conversationsAdapter.notifyDataSetChanged();
					                	}
					                	
					                }
					            });
					
					touchListener.setDismissDelay(1000);
		            listView.setOnTouchListener(touchListener);
		            listView.setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                @Override
		                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		                    // While a swipe dismiss is still pending, a tap only cancels it and
		                    // does not open the conversation.
		                    if (touchListener.existPendingDismisses()) {
		                        touchListener.undoPendingDismiss();
		                    } else {
								int i = position;

								Intent msg = new Intent(getApplicationContext(),MessagesActivity.class);
								// Position indexes the same list the dismiss handlers remove from,
								// so it stays aligned with the visible rows.
								msg.putExtra("conversation", conversations.conversationList.get(i));
								msg.putExtra("conversationId",	conversations.conversationList.get(i).getObjectId());
								msg.putExtra("productName", conversations.conversationList.get(i).getProduct().getName());
								msg.putExtra("productId", conversations.conversationList.get(i).getProduct().getObjectId());
								msg.putExtra("productPrice", conversations.conversationList.get(i).getProduct().getPrice());
								msg.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), conversations.conversationList.get(i).getProduct().getCategoryId());

								try {
									// This hides the unread badge in the tapped row right away; a
									// row without that view is ignored.
									view.findViewById(	R.id.conversations_messages_to_read).setVisibility(View.GONE);
								} catch (Exception e) {

								}

								// toId starts as the current user and becomes the other
								// participant. Example: if the current user is user_from, toId is
								// user_to's id, "userFrom" is set, and the to-side unread count is
								// cleared. If the user is on both sides, the second check runs
								// last and wins.
								String toId = ParseUser.getCurrentUser()
										.getObjectId();

								if (conversations.conversationList.get(i)
										.getUser_from().getObjectId()
										.equals(ParseUser.getCurrentUser().getObjectId())) {
									toId = conversations.conversationList
											.get(i).getUser_to().getObjectId();
									msg.putExtra("userFrom", true);
									conversations.conversationList.get(i).setNumberOfMessagesToReadTo(0);
								}
								if (conversations.conversationList.get(i)
										.getUser_to().getObjectId()
										.equals(ParseUser.getCurrentUser().getObjectId())) {
									toId = conversations.conversationList
											.get(i).getUser_from().getObjectId();
									msg.putExtra("userTo", true);
									conversations.conversationList.get(i).setNumberOfMessagesToReadFrom(0);
								}

								msg.putExtra("toId", toId);

								startActivity(msg);
		                    }
		                }
		            });

				} catch (Exception e) {
					// A parse or binding failure is only logged, so the previous adapter and
					// listeners stay in place.
					e.printStackTrace();
				}

				super.onSuccess(statusCode, headers, responseBody);
			}


			@Override
			public void onFinish() {
				super.onFinish();
				
				if(refresh)
					hideRefreshing();
				else
					findViewById(R.id.loader).setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * The position is captured when the long press happens and is removed only after the user
	 * confirms. The POST is sent without waiting for its result.
	 */
	public void showDialogRemove(Context c, final String urlToCall, final int position){

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					HTTPHelper.AsyncPOST(urlToCall, "");
					listConversations.remove(position);
		    		conversationsAdapter.notifyDataSetChanged();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					
					dialog.dismiss();
					break;
				}
			}
		};

		// The dialog is kept in the dialog field.
		dialog = new AlertDialog.Builder(c).setMessage("Deseja remover essa conversa ?").
				setPositiveButton("Sim", dialogClickListener).
				setNegativeButton("Não", dialogClickListener).show();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_user_messages_list);
	}

	
	private void setupSwipeRefresh() {
		swipeToRefresh = (AmbatanaSwipeToRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeToRefresh.setAcceptEvents(true);
		swipeToRefresh.setEnabled(true);
		swipeToRefresh.setColorSchemeResources(R.color.gray_spinner);

		// Both offsets add 2 dp converted to pixels. On a density-3 screen that is 6 px, so the
		// spinner starts at the start margin plus 6 and ends at the end margin plus 6.
		int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		swipeToRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarHeight, progressBarEndMargin + actionBarHeight);

		swipeToRefresh.setOnChildScrollUpListener(new AmbatanaSwipeToRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canChildScrollUp() {
				// A direction of -1 asks whether the list can still scroll up, so a pull starts a
				// refresh only when the list is at its top.
				return ViewCompat.canScrollVertically(listView, -1);
			}
		});

		swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestConversations(true);
			}
		});
	}
	protected void showRefreshing() {
		swipeToRefresh.setEnabled(true);
		swipeToRefresh.setRefreshing(true);
	}
	protected void hideRefreshing() {
		swipeToRefresh.setRefreshing(false);
	}

	@Override
	protected void onResume() {
		// justBeenCreated is cleared on every resume, and nothing else in this class reads it.
		if (!justBeenCreated) {
		}
		justBeenCreated = false;
		super.onResume();
	}
	
	/**
	 * Unlike requestConversations, this asks for conversations without the status filter. It
	 * refills listConversations in place and relies on conversationsAdapter already having been
	 * built by a successful requestConversations; otherwise the notify call throws and the catch
	 * ignores it.
	 */
	void reload(){
		String urlChat = "http://chat.service.example/v1/api/chat/user/any/"+ParseUser.getCurrentUser().getObjectId()+"/conversations";
		Log.d("URLCHAT", urlChat);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(getApplicationContext(), urlChat,new RetainedResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try{
					String result = new String(responseBody);
					Log.d("LOGRESULT", result);

					Gson gson = new Gson();
					final ConversationStock conversations = gson.fromJson(result, ConversationStock.class);
					listConversations.clear();
					listConversations.addAll(conversations.conversationList);
					conversationsAdapter.notifyDataSetChanged();
				}catch(Exception e){
					
				}
				
				super.onSuccess(statusCode, headers, responseBody);
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 matches the archived-list launch in onOptionsItemSelected. An OK result
		// reloads with the swipe spinner.
		if(requestCode == 3 && resultCode == RESULT_OK){
			requestConversations(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		
		// Both the archived menu item and an item with id 0 open the archived list for a result.
		// In either case the call still falls through to the superclass.
		if(item.getItemId() == R.id.arquivada){
			Intent intent = new Intent(UserMessagesListActivity.this,
					UserArchiviedMessagesListActivity.class);
			startActivityForResult(intent, 3);
			this.overridePendingTransition(R.anim.anim_out_up, R.anim.anim_out_down);
		}
		
		if (item.getItemId() == 0) {
			Intent intent = new Intent(UserMessagesListActivity.this,
					UserArchiviedMessagesListActivity.class);
			startActivityForResult(intent, 3);
			this.overridePendingTransition(R.anim.anim_out_up, R.anim.anim_out_down);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void startTask() {
	}


	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		// swipeToRefresh is set only when setup ran, so it is null if onCreate was told to finish.
		if(swipeToRefresh != null){
			swipeToRefresh.setAcceptEvents(false);
		}

	}

}
