/*
 * Shows a numeric keypad dialog where digits tapped on on-screen buttons build up a string in a
 * text field. Confirming copies that text into the public VipCode field and then dismisses.
 * Quitting dismisses without touching VipCode, so a caller reads VipCode after the dialog closes
 * to learn what was entered. Back removes the last digit and clear empties the field.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class VipCodeDialog extends BaseDialog{

	private IptvApplication app;
	TextView mInput = null;
	Button mOK, mQuit;
	Button mCode1, mCode2, mCode3;
	Button mCode4, mCode5, mCode6;
	Button mCode7, mCode8, mCode9;
	Button mCode0, mCodeBack, mCodeClear;
	/**
	 * Set only by the confirm button. It stays null on a new instance that was quit, and holds ""
	 * if the field was empty when confirmed. onCreate never resets it.
	 */
	public String VipCode = null;

	public VipCodeDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would find no views
		// to return.
		setContentView(R.layout.vipcode_dialog);
		setWidth();
		app = (IptvApplication) mContext.getApplicationContext();
		
		mInput = (TextView) findViewById(R.id.vipcode_input);
		mOK = (Button) findViewById(R.id.vipcode_btn_yes);
		mQuit = (Button) findViewById(R.id.vipcode_btn_quit);
		mCode1 = (Button) findViewById(R.id.vipcode_btn_1);
		mCode2 = (Button) findViewById(R.id.vipcode_btn_2);
		mCode3 = (Button) findViewById(R.id.vipcode_btn_3);
		mCode4 = (Button) findViewById(R.id.vipcode_btn_4);
		mCode5 = (Button) findViewById(R.id.vipcode_btn_5);
		mCode6 = (Button) findViewById(R.id.vipcode_btn_6);
		mCode7 = (Button) findViewById(R.id.vipcode_btn_7);
		mCode8 = (Button) findViewById(R.id.vipcode_btn_8);
		mCode9 = (Button) findViewById(R.id.vipcode_btn_9);
		mCode0 = (Button) findViewById(R.id.vipcode_btn_0);
		mCodeBack = (Button) findViewById(R.id.vipcode_btn_back);
		mCodeClear = (Button) findViewById(R.id.vipcode_btn_clear);
		mOK.setOnClickListener(new View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				// The text is read before dismiss so the value is in place by the time the dialog
				// is gone. An empty field gives "" rather than null, so a caller can tell an empty
				// confirm from a quit.
				VipCode = mInput.getText().toString();
				dismiss();
			}
		});
		mQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing this way keeps whatever VipCode already held.
				dismiss();
			}
		});
		mCode1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each digit button appends its digit to the current text, so "12" becomes "123".
				// This code sets no length limit.
				mInput.setText((mInput.getText() + "1"));
			}
		});
		mCode2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "2"));
			}
		});
		mCode3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "3"));
			}
		});
		mCode4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "4"));
			}
		});
		mCode5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "5"));
			}
		});
		mCode6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "6"));
			}
		});
		mCode7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "7"));
			}
		});
		mCode8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "8"));
			}
		});
		mCode9.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "9"));
			}
		});
		mCode0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInput.setText((mInput.getText() + "0"));
			}
		});
		mCodeBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String input = mInput.getText().toString();
				// Backspace removes one character, so "123" becomes "12" and a single character
				// leaves "". An empty field falls through both branches and nothing changes.
				if (input.length() > 1) {
					mInput.setText(input.substring(0, input.length() - 1));
				} else if (input.length() == 1) {
					mInput.setText("");
				}
			}
		});
		mCodeClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears all digits at once but leaves VipCode as it was.
				mInput.setText("");
			}
		});
	}
}
