/*
 * Holds an image view id and a filter text for one menu item, both changeable through setters.
 */
package com.meldator.ui.view;

public class BottomMenuItem {

	/**
	 * Stays -1 when the text-only constructor is used.
	 */
	private int nImageViewId = -1;
	private String strFilterText;

	public BottomMenuItem(int nImageViewId, String strFilterText) {
		super();
		this.nImageViewId = nImageViewId;
		this.strFilterText = strFilterText;	
	}

	public BottomMenuItem( String strFilterText) {
		super();	
		this.strFilterText = strFilterText;	
	}

	public int getImageViewId() {
		return nImageViewId;
	}

	public void setImageViewId(int nImageViewId) {
		this.nImageViewId = nImageViewId;
	}

	public String getFilterText() {
		return strFilterText;
	}

	public void setFilterText(String strFilterText) {
		this.strFilterText = strFilterText;
	}
}
