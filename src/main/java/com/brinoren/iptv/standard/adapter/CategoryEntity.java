package com.brinoren.iptv.standard.adapter;

import java.util.LinkedList;
import java.util.List;

/**
 * One channel category and the links it holds.
 */
public class CategoryEntity {
	private String mName;
	private List<LinkEntity> mLinkList = new LinkedList<LinkEntity>();
	private boolean mIsDefault = false;

	public CategoryEntity(String name) {
		mName = name;
	}

	public String getDisplayName() {
		return mName;
	}

	public List<LinkEntity> getLinkList() {
		return mLinkList;
	}

	public void setLinkList(List<LinkEntity> list) {
		mLinkList = list;
	}

	public void setDefault(boolean isDefault) {
		mIsDefault = isDefault;
	}

	public boolean isCatagory() {
		return true;
	}
}
