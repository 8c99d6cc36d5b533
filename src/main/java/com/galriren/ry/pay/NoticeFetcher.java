/*
 * Downloads the current notices from the server and mirrors them into the local message store.
 * fetchNotices opens a MessageDao and starts FetchNoticesTask. The task's background step sends
 * request code "800246" with an empty body through NetCommunicate.fetchDocumentMap, and its
 * UI-thread step turns the NODE entry into MessageBean objects. When RSPCOD is "000000" it calls
 * deleteMissing, then saveMessages, then close on that DAO; any other code clears the stored
 * messages instead.
 */
package com.galriren.ry.pay;

import android.content.Context;
import android.os.AsyncTask;

import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.beans.MessageBean;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeFetcher
{
	private MessageDao noticeStore;
	private Context context;

	public NoticeFetcher(Context context)
	{
		this.context = context;
	}

	/**
	 * Each call replaces noticeStore with a new MessageDao before starting the task, so the task's
	 * post step writes through whichever DAO the latest call opened. synchronized covers only this
	 * setup, not the background request.
	 */
	public synchronized void fetchNotices()
	{
		this.noticeStore = new MessageDao(context);
		FetchNoticesTask fetchNoticesTask = new FetchNoticesTask();
		try
		{
			// The String[] is passed as the varargs array itself rather than wrapped, so
			// doInBackground can cast its argument back to String[].
			fetchNoticesTask.execute(new String[0]);
		}
		catch (Exception e)
		{
			// If execute throws, no task will use the DAO opened above, so it is closed here.
			noticeStore.close();
		}
	}

	class FetchNoticesTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return requestNotices((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleNotices((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected Map<String, Object> requestNotices(String... params)
		{
			Map<String, Object> request = new HashMap<String, Object>();
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.build(NoticeFetcher.this.context, "800246"),
					request);
		}

		protected void handleNotices(Map<String, Object> result)
		{
			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{
					// NODE holds a list when there are several notices and a single map when there
					// is one. Both paths build beans the same way, with every status set to "0",
					// and any other NODE type writes nothing. A missing key becomes the text
					// "null" through string concatenation.
					if (result.get("NODE") instanceof List)
					{// 多条通知的情况
						List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) result.get("NODE");
						ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
						for (int i = 0; i < list.size(); i++)
						{
							HashMap<String, Object> map = list.get(i);
							MessageBean messageBean = new MessageBean();
							messageBean.setId("" + map.get("NOTICE_ID"));
							messageBean.setTitle("" + map.get("NOTICE_TITLE"));
							messageBean.setContent("" + map.get("NOTICE_CONTENT"));
							messageBean.setUpdateDate("" + map.get("NOTICE_UPD_DATE"));
							messageBean.setStatus("0");
							messages.add(messageBean);
						}
						noticeStore.deleteMissing(messages);
						noticeStore.saveMessages(messages);
						noticeStore.close();
					}
					else if (result.get("NODE") instanceof Map)
					{// 单条通知的情况
						HashMap<String, Object> map = (HashMap<String, Object>) result.get("NODE");
						MessageBean messageBean = new MessageBean();
						messageBean.setId("" + map.get("NOTICE_ID"));
						messageBean.setTitle("" + map.get("NOTICE_TITLE"));
						messageBean.setContent("" + map.get("NOTICE_CONTENT"));
						messageBean.setUpdateDate("" + map.get("NOTICE_UPD_DATE"));
						messageBean.setStatus("0");
						ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
						messages.add(messageBean);
						noticeStore.deleteMissing(messages);
						noticeStore.saveMessages(messages);
						noticeStore.close();
					}
				}
				else
				{
					noticeStore.clearMessages();
					noticeStore.close();
				}
			}
			super.onPostExecute(result);
		}
	}

}
