package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

/**
 * Confirms creating a new account: the Y, E, S and backspace buttons type into the field, and yes
 * closes the dialog confirmed only when YES was typed.
 */
public class ComfirmNewUserDialog extends BaseDialog {

	private TextView mInput;
	private boolean mIsYes = false;

	public ComfirmNewUserDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comfirm_dialog);
		setWidth();

		mInput = (TextView) findViewById(R.id.account_comfirm);
		type(R.id.account_create_btn_y, "Y");
		type(R.id.account_create_btn_e, "E");
		type(R.id.account_create_btn_s, "S");

		findViewById(R.id.account_create_btn_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence text = mInput.getText();
				if (text.length() > 0)
					mInput.setText(text.subSequence(0, text.length() - 1));
			}
		});

		findViewById(R.id.account_create_btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("YES".equals(mInput.getText().toString())) {
					mIsYes = true;
					dismiss();
				} else {
					Toast.makeText(mContext, R.string.account_confirm_alert, Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.account_create_btn_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void type(int id, final String letter) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInput.setText(mInput.getText().toString() + letter);
			}
		});
	}

	public boolean isYes() {
		return mIsYes;
	}
}
