/*
 * Applies the app's dialog style (R.style.MyDialog) to every dialog. Subclasses size their window
 * as shares of the screen measured by SystemHelper.
 */
package com.brinoren.iptv.standard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.SystemHelper;

/**
 * Base of the app's dialogs. mContext is set in the constructor, before the field initialisers of
 * subclasses run; show() runs onCreate at once, so callers may touch views right after it.
 */
public class BaseDialog extends Dialog {

	protected Context mContext;

	public BaseDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext = context;
	}

	/**
	 * Window width a share of the screen, height as the content needs.
	 */
	public void setWidth() {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// On a 1920-wide screen this gives 1152.
		lp.width = (int) (SystemHelper.getScreenWidth(mContext) * 0.6);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	/**
	 * Window size as the given shares of the screen width and height.
	 */
	public void setSettingWidth(double w, double h) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// For example, setSettingWidth(0.5, 0.8) on 1920 x 1080 gives 960 x 864. Values above 1
		// make the window larger than the screen.
		lp.width = (int) (SystemHelper.getScreenWidth(mContext) * w);
		lp.height = (int) (SystemHelper.getScreenHeight(mContext) * h);
		window.setAttributes(lp);
	}
}
