/*
 * Lists the picture ratios as width and height pairs for VideoView to fit within the screen.
 */
package com.brinoren.iptv.standard.view;

/**
 * Picture ratios in the order of the ratio button's levels. Auto uses the video's own ratio; a
 * width and height of 0 fill the screen.
 */
public enum RatioInfo {
	Auto(0, 0),
	Ratio_4_3(4, 3),
	Ratio_16_9(16, 9),
	/**
	 * Shares 0, 0 with Auto. VideoView tells them apart by checking for Auto itself.
	 */
	FullScreen(0, 0);

	public final int width;
	public final int height;

	RatioInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
