/*
 * Offers the user's gift cards and redeems one through the CMS server. Show parses a JSON array of
 * cards into mList and then shows the dialog. onCreate lists the card types and wires three
 * buttons: Use redeems one card through GiftCardUse, while Skip and Quit report to the optional
 * listener and close. A successful redemption leaves only Quit visible.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.BaseDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardDialog extends BaseDialog {

	private IptvApplication app;
	private Button mUse, mSkip, mQuit;
	private TextView mInfo, mResult;
	private ListView mListView;
	/**
	 * Maps card number to card type and is filled only by Show. It must be set before the first
	 * show, because onCreate builds the list from it.
	 */
	private Map<String, String> mList;
	
	private OnGiftCardListener onGiftCardListener;
	/**
	 * Callers learn which closing button was pressed: 1 means Skip and 0 means Quit.
	 */
	public interface OnGiftCardListener {
		void OnGiftCard(int btnID, String result);
	}
    public void setOnGiftCardUseListener(OnGiftCardListener l) {
    	onGiftCardListener = l;
    }

	public GiftCardDialog(Context context) {
		super(context);
	}

	/**
	 * A duplicate cardNO keeps the last type read. On a parse error the cards read so far remain,
	 * and the dialog still opens.
	 */
	public void Show(String json) {
		mList = new HashMap<String, String>();
		try {	
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i<arr.length(); i++) {
				JSONObject card = (JSONObject) arr.opt(i);
				mList.put(card.getString("cardNO"), card.getString("type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.giftcard_dialog);
		
		app = (IptvApplication) mContext.getApplicationContext();
		setWidth();
		setTitle(R.string.title_warning);
		
		mInfo = (TextView) findViewById(R.id.giftcard_info);
		mResult = (TextView) findViewById(R.id.giftcard_result);
		mListView = (ListView) findViewById(R.id.giftcard_list);
		mUse = (Button) findViewById(R.id.giftcard_btn_yes);
		mSkip = (Button) findViewById(R.id.giftcard_btn_no);
		mQuit = (Button) findViewById(R.id.giftcard_btn_quit);

		// The list shows only the type values, in HashMap order, not the card numbers.
		mListView.setAdapter(new ArrayAdapter<Object>(
				mContext, R.layout.single_listitem, R.id.text_title, mList.values().toArray()));
		
		mUse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Takes the first key in HashMap order. That card is not necessarily first in the
				// source JSON. With no card read there is nothing to use.
				if (!hasGiftCard())
					return;
				String card = mList.keySet().toArray(new String[0])[0];
				GiftCardUse(card);
			}
		});
		
		mSkip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The result argument is always an empty string here and for Quit.
				if (onGiftCardListener != null) onGiftCardListener.OnGiftCard(1, "");
				dismiss();
			}
		});
		
		mQuit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				if (onGiftCardListener != null) onGiftCardListener.OnGiftCard(0, "");
				dismiss();
			}
		});
		
		mSkip.requestFocusFromTouch();
	}
	
	/**
	 * Posts the account id, password and card number as JSON. The reply's msg appears in mResult,
	 * green for result 0 and red otherwise; a null or malformed reply shows nothing.
	 */
	private void GiftCardUse(final String cardNo) {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			public String onParse() {
				String host = app.CMS_Server + Const.api_CMS_GiftCard;
				
				JSONObject json=new JSONObject();
	    		try {
					json.put("qyyjid", UserInfo.getQID());
					json.put("qyyjpwd", UserInfo.getQPWD());
					json.put("cardNO", cardNo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return NetHelper.HttpPost_Json(host, json.toString());
			}			
		}, new AwaitTask.PostCallBack<String>() {
			public void onPost(String result) {
				try {
					if (result != null) {
						JSONObject objJson = new JSONObject(result);
						int Result = objJson.getInt("result");
						String Msg = objJson.getString("msg");

						if (Result == 0) {
							// After a successful redemption only Quit remains, so the same dialog
							// cannot redeem again.
							mQuit.setVisibility(View.VISIBLE);
							mUse.setVisibility(View.GONE);
							mSkip.setVisibility(View.GONE);
							mResult.setTextColor(Color.GREEN);
						} else {
							mResult.setTextColor(Color.RED);				
						}
						mResult.setText(Msg);				
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}).execute();
	}
	
	/**
	 * False when Show was never called or the JSON held no cards.
	 */
	public boolean hasGiftCard() {
		return (mList != null && mList.size()>0);
	}
}
