/*
 * Listener contract for models: prepared, error and info callbacks, each receiving a mode string,
 * and the latter two also receiving what and extra codes.
 */
package com.brinoren.iptv.standard.model;

public interface iModel {
	void setOnPreparedListener(OnPreparedListener l);
	void setOnErrorListener(OnErrorListener l);
	void setOnInfoListener(OnInfoListener l);
	public interface OnPreparedListener {
		void onPrepared(String mode);
	} 
	public interface OnErrorListener {
		boolean onError(String mode, int what, int extra);
	}
	public interface OnInfoListener {
		boolean onInfo(String mode, int what, int extra);
	}

}
