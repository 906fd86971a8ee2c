/*
 * A dialog listing four language rows; tapping a row turns its position into a locale string,
 * passes that to the listener and closes the dialog. Positions 0 to 2 give the standard CHINA,
 * TAIWAN and US locale strings (zh_CN, zh_TW, en_US), and position 3 gives "th_TH".
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinoren.iptv.standard.R;

import java.util.Locale;

public class Language extends BaseDialog {

	private ListView mlvLanguage;

	public interface OnLanguageChangedListener {
		void OnLanguageChanged(String language);
	}

	private OnLanguageChangedListener onLanguageChangedListener;

	public void setOnLanguageChangedListener(
			OnLanguageChangedListener onLanguageChangedListener) {
		this.onLanguageChangedListener = onLanguageChangedListener;
	}

	public Language(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language);
		setWidth();
		setTitle(R.string.settings_language);

		mlvLanguage = (ListView) findViewById(R.id.language_list);
		mlvLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any position outside 0 to 3 keeps this CHINA value.
				String language = Locale.CHINA.toString();
				switch (position) {
				case 0:
					language = Locale.CHINA.toString();
					break;
				case 1:
					language = Locale.TAIWAN.toString();
					break;
				case 2:
					language = Locale.US.toString();
					break;
				case 3:
					language = "th_TH";
					break;

				}
				if (onLanguageChangedListener != null)
					onLanguageChangedListener.OnLanguageChanged(language);
				// The dialog closes even when no listener is set.
				dismiss();
			}
		});

		// The order of these labels must match the positions in the switch above.
		mlvLanguage.setAdapter(new ArrayAdapter<String>(mContext,
				R.layout.language_listitem, R.id.tv_item, new String[] { "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
						"\ufffd\ufffd\ufffdw\ufffd\ufffd\ufffd\ufffd", "English", "Thai" }));
	}
}
