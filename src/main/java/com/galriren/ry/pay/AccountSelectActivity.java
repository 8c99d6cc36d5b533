/*
 * Lists the user's bound bank cards; a tap starts a withdrawal to that card and a long press
 * offers to unbind it. QueryCardsTask reloads the cards with request 800025 on every onResume and
 * fills the shared cards list that backs the SimpleAdapter, so cards added on the add-card screen
 * appear on return. Unbinding sends request 800024 through the RequestHandler and, on success,
 * removes the row locally without reloading. Both paths treat RSPCOD 000000 as success and 099990
 * as an expired session.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSelectActivity extends BaseActivity {

  /**
   * Each map is one card row as returned by the server; the adapter displays CANO and BANKNAME,
   * while BANKCARDNO and ACCOUNT_NAME are read only by the click handlers.
   */
  private ArrayList<Map<String, Object>> cards;
  private SimpleAdapter cardAdapter;
  private ListView cardListView;
  /**
   * Written on long press and read when the dialog is confirmed, so the row chosen stays fixed
   * while the dialog is open.
   */
  private int selectedPosition = 0;
  private RequestHandler requestManager;
  private String orderType;
  private String userId;
  private ProgressDialog loadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_select);

    // prdOrdType decides what a tap on a card does; only "3" starts a withdrawal.
    orderType = getIntent().getExtras().getString("prdOrdType");
    userId = ((AppContext) getApplicationContext()).getUserMp();

    requestManager = new RequestHandler(3);
    loadingDialog = new ProgressDialog(this);
    loadingDialog.setCanceledOnTouchOutside(false);

    // 返回
    findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    cardListView = (ListView) findViewById(R.id.lv_account_select_card);

    cards = new ArrayList<Map<String, Object>>();
    // SimpleAdapter pairs the two arrays by position: CANO fills the bank number view and BANKNAME
    // the bank name view.
    cardAdapter =
        new SimpleAdapter(this, cards, R.layout.account_select_item, new String[] {"CANO", "BANKNAME"},
            new int[] {R.id.tv_account_select_item_bank_no, R.id.tv_account_select_item_bank_name});
    cardListView.setAdapter(cardAdapter);

    cardListView.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String bankCardNo = (String) cards.get(position).get("BANKCARDNO");
        Log.d("BankCardSelect-click", bankCardNo);
        // For any other order type a tap does nothing.
        if ("3".equals(orderType)) {// 提现
          openWithdraw(bankCardNo, (String) cards.get(position).get("ACCOUNT_NAME"));
        }
      }
    });

    // 长按解绑银行卡
    cardListView.setOnItemLongClickListener(new OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position; // 记录选择的位置
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountSelectActivity.this);
        builder.setTitle("提示信息");
        builder.setMessage("是否确定解绑此银行卡？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          	dialog.cancel();
            // The card number is read from cards again at confirm time, using the position saved
            // on long press.
            String bankCardNo = (String) cards.get(selectedPosition).get("BANKCARDNO");
            unbindCard(selectedPosition, bankCardNo);  
          }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        AlertDialog delDialog = builder.create();
        delDialog.setCanceledOnTouchOutside(false);
        delDialog.show();
        // Returning true consumes the long press, so lifting the finger does not also deliver
        // an item click.
        return true;
      }
    });
    
    findViewById(R.id.btn_account_select_add_card).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddCard();				
			}
		});
   
  }
  
  private void startAddCard() {
		Intent intent = new Intent();
		intent.setClass(AccountSelectActivity.this, MyBankCardAddActivity.class);
		startActivity(intent);		
	}

  @Override
  protected void onResume() {
    // Querying in onResume rather than onCreate is what refreshes the list after returning from
    // another screen.
    new QueryCardsTask().execute(new String[] {userId});
    super.onResume();
  }

  private void openWithdraw(String bankCardNo, String accountName) {
    Intent i = new Intent(this, AccountWithdrawActivity.class);
    i.putExtra("BANKCARDNO", bankCardNo);
    i.putExtra("ACCOUNTNAME", accountName);
    // FLAG "0" selects the plain account withdrawal mode in AccountWithdrawActivity.
    i.putExtra("FLAG", "0");
    startActivity(i);
  }

  /**
   * position is final so the success callback can remove that same row once the server confirms.
   */
  private void unbindCard(final int position, String bankCardNo) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("USRMP", userId);
    params.put("BANKCARDNO", bankCardNo);

    RequestTask task = new RequestTask(RequestBuilder.build(this, "800024"), params, new ResponseCallback() {
      @Override
      public void onSuccess(Map<String, Object> result, int tag) {
        // Only success removes the row; a code other than 000000 or 099990 just hides the dialog
        // without a message.
        if ("000000".equals(result.get("RSPCOD"))) {
          Toast.makeText(AccountSelectActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
              .show();
          // The adapter reads this same list, so removing from it and then notifying is what
          // updates the screen.
          cards.remove(position);
          cardAdapter.notifyDataSetChanged();
        } else if ("099990".equals(result.get("RSPCOD"))) {
          showSessionExpiredDialog();
        }

        hideLoading();
      }

      @Override
      public void onFailure(int tag) {
        Toast.makeText(AccountSelectActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
        hideLoading();
      }
    });

    // The dialog is shown before enqueueing, and both callbacks hide it, so it closes whether the
    // request succeeds or fails.
    showLoading();

    requestManager.enqueue(task);
  }

  /**
   * The isShowing checks keep repeated calls from showing the dialog twice or cancelling one
   * already closed.
   */
  private void showLoading() {
    if (!loadingDialog.isShowing()) {
      loadingDialog.show();
    }
  }

  private void hideLoading() {
    if (loadingDialog.isShowing()) {
      loadingDialog.cancel();
    }
  }

  @Override
  protected void onDestroy() {
    // Shutting down and clearing the handler on destroy stops queued unbind requests from
    // outliving the activity.
    super.onDestroy();
    if (requestManager != null) {
      requestManager.shutdown();
      requestManager = null;
    }
  }

  /**
   * Runs the card query off the UI thread: onPreExecute shows a dialog, doInBackground does the
   * network call, onPostExecute handles the result back on the UI thread. As a raw AsyncTask, its
   * parameters arrive as Object[] and are cast.
   */
  class QueryCardsTask extends AsyncTask {

    /**
     * This task's own dialog, separate from the activity's ProgressDialog used for unbinding.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected Object doInBackground(Object[] params) {
      return queryCards((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      handleQueryResult((Map<String, Object>) result);
    }

    @Override
    protected void onPreExecute() {
      loadingDialog = new LoadingDialog(AccountSelectActivity.this);
      loadingDialog.show();
      super.onPreExecute();
    }

    protected Map<String, Object> queryCards(String... params) {
      HashMap<String, Object> param = new HashMap<String, Object>();
      // params[0] is the user id that onResume passes to execute.
      param.put("USRMP", params[0]); // userId

      return NetCommunicate.fetchDocumentMap(RequestBuilder.build(AccountSelectActivity.this, "800025"),
          param);
    }

    @SuppressWarnings("unchecked")
    protected void handleQueryResult(Map<String, Object> result) {
      loadingDialog.cancel();
      if (result != null) {
        if ("000000".equals(result.get("RSPCOD"))) {
          cards.clear();
          Object obj = result.get("GRP");
          // GRP may hold either a List or a single Map; for example three cards arrive as a list
          // and add three rows, while one card arrives as a map and adds one row.
          if (obj instanceof List) {
            ArrayList<Map<String, Object>> tempCards = (ArrayList<Map<String, Object>>) obj;
            cards.addAll(tempCards);
          } else {
            Map<String, Object> tempCard = (Map<String, Object>) obj;
            cards.add(tempCard);
          }

          cardAdapter.notifyDataSetChanged();
        } else if ("099990".equals(result.get("RSPCOD"))) {
          showSessionExpiredDialog();
        } else {
          Toast.makeText(AccountSelectActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
              .show();
        }
      } else {
        Toast.makeText(AccountSelectActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
      }
      super.onPostExecute(result);
    }

  }

}
