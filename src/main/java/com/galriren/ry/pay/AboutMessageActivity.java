/*
 * Lists stored notices newest first and opens the tapped one in a detail screen. initViews runs
 * from both onCreate and onResume, so every return to the screen opens a new MessageDao, reloads
 * all messages, sorts them and attaches a fresh adapter and click listener. A tap marks that
 * message read, closes the store and passes its title, content and time to AboutMessageDetail as
 * the TITLE, CONTENT and TIME extras. onDestroy closes whichever store was opened last.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.adapter.MessageAdapter;
import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.beans.MessageBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 通知公告
 *
 */
public class AboutMessageActivity extends BaseActivity{

	private ListView messageList;
	private MessageDao messageStore;
	private TextView backButton;
	private ArrayList<MessageBean> messages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_message);
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initViews();
	}
	

	private void initViews() {
		// A new store is created on each call and replaces the reference to the previous one.
		messageStore = new MessageDao(AboutMessageActivity.this);
		this.messageList = (ListView) findViewById(R.id.lv_about_message);
		this.backButton = (TextView) findViewById(R.id.back);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("通知公告");
		this.backButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				AboutMessageActivity.this.finish();
			}
		});
		
		messages = new ArrayList<MessageBean>();
		
		
		// The list loaded from the store replaces the empty list created just above.
		messages = messageStore.getAllMessages();
		
		for (int i = 0; i < messages.size(); i++) {
			MessageBean bean = messages.get(i);
		}
		
		messages = sortByTimeDesc(messages);
		
		MessageAdapter adapter = new MessageAdapter(AboutMessageActivity.this, messages);
		this.messageList.setAdapter(adapter);
		
		messageList.setOnItemClickListener(new OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				Intent intent = new Intent(AboutMessageActivity.this, AboutMessageDetail.class);
				
				// position indexes the same sorted list the adapter was given, so the row tapped
				// and the bean read here match.
				MessageBean bean = messages.get(position);
				messageStore.markAsRead(bean.getId());
				// Closing here is balanced by onResume, which rebuilds the store through initViews
				// when the user comes back from the detail screen.
				messageStore.close();
					
				String title = bean.getTitle();
				String content = bean.getContent();
				String time = bean.getTime();
				intent.putExtra("TITLE", title);
				intent.putExtra("CONTENT", content);
				intent.putExtra("TIME", time);
				startActivity(intent);
			}
		});
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageStore != null) {
			messageStore.close();
		}
	}
	
	/**
	 * Sorts the given list in place and returns that same list. The comparator negates
	 * String.compareTo on getTime, so the order is descending by character, and it matches newest
	 * first only when all times share one fixed-width, most-significant-first format.
	 */
	private ArrayList<MessageBean> sortByTimeDesc(ArrayList<MessageBean> list) {
		Collections.sort(list, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareMessages((MessageBean) lhs, (MessageBean) rhs);
			}
			
			public int compareMessages(MessageBean one, MessageBean another) {
				return - one.getTime().compareTo(another.getTime());
			}
		});
		
		return list;
	}
}
