/*
 * Holds a key, a title and a string value plus the view that subclasses build in setView; getView
 * returns that view deselected and throws if setView has not run.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

// Base class of the form elements.
public class Element {
	
	public String key;

	public String title;

	public String value;

	public Element(String k, String t) {

		this.key = k;

		this.title = t;

	}

	protected View myView;

	public View getView() {

		myView.setSelected(false);
		return myView;

	}

	public void setView(Context context, ViewGroup root1) {

	}

	public void setValue() {

	}

	public String getValue() {

		return value;

	}

	static class ListContent {

	}
}
