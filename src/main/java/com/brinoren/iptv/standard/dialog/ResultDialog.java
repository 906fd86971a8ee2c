package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

/**
 * Shows an error message; the return button closes it.
 */
public class ResultDialog extends BaseDialog {

	private TextView mContent;

	public ResultDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_dialog);
		setWidth();

		mContent = (TextView) findViewById(R.id.result_content);
		findViewById(R.id.result_quit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * show() comes first, so onCreate has found the content view.
	 */
	public void showErrorResult(String message) {
		show();
		mContent.setText(message);
	}
}
