/*
 * Lists the friends the current user has invited, reusing the record_activity layout with its own
 * title. On create it starts a background request for the user's mobile number from AppContext.
 * The response handler stores the friends in a field and builds the list adapter from it. A
 * response carrying either a list or a single map under INVITEDFRI is turned into a list for the
 * adapter.
 */
package com.galriren.ry.pay.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.ShareFriendAdapter;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFriend extends BaseActivity {
	/**
	 * Stays null until a successful response sets it; handleInvitedFriendsResponse is the only
	 * writer.
	 */
	private List<Map<String, Object>> invitedFriends;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_activity);
		
		// The task's result arrives on the main thread only after onCreate returns, so the views
		// set up below already exist when the handler runs.
		loadInvitedFriends();
		((TextView) findViewById(R.id.title)).setText("我的受邀好友");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void showInvitedFriends() {
		ShareFriendAdapter adapter = new ShareFriendAdapter(this, invitedFriends);
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(adapter);
	}

	private void loadInvitedFriends() {
		AppContext app = (AppContext) getApplicationContext();
		String mp = app.getUserMp();
		new LoadInvitedFriendsTask().execute(mp);
	}
	
	class LoadInvitedFriendsTask extends
			AsyncTask<String, Void, Map<String, Object>> {

		protected Map<String, Object> doInBackground(String... params) {
			return requestInvitedFriends(params);
		}

		protected void onPostExecute(Map<String, Object> result) {
			handleInvitedFriendsResponse(result);
		}

		protected Map<String, Object> requestInvitedFriends(String[] params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.build(ShareFriend.this, "900164"), map);

		}

		protected void handleInvitedFriendsResponse(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("INVITEDFRI");
					if (obj instanceof List) {
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> invitors = (List<Map<String, Object>>) obj;
						ShareFriend.this.invitedFriends = invitors;
					} else if (obj instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) obj;
						ShareFriend.this.invitedFriends = new ArrayList<Map<String, Object>>();
						ShareFriend.this.invitedFriends.add(map);
					}
					// If INVITEDFRI is neither a List nor a Map, the field keeps its earlier value
					// when the adapter is built.
					showInvitedFriends();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ShareFriend.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(ShareFriend.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
