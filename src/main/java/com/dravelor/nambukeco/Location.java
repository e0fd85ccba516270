/*
 * Holds a named place with a content number and two rectangles, one for a map and one for an
 * index.
 */
package com.dravelor.nambukeco;

import android.graphics.Rect;

public class Location {
	String name; 
	String contentNum;
	Rect mapRect;
	Rect indexRect;
	Location(String name, String contentNum, Rect mapRect, Rect indexRect){
		this.name = name;
		this.contentNum = contentNum;
		this.mapRect = mapRect;
		this.indexRect = indexRect;		
	}
	/**
	 * Copies the edges into the existing Rect rather than storing the argument, so any holder of
	 * the original reference sees the change.
	 */
	void setMapRect(Rect rect){
		mapRect.left = rect.left;
		mapRect.right = rect.right;
		mapRect.top = rect.top;
		mapRect.bottom = rect.bottom;
	}
	void setIndexRect(Rect rect){
		indexRect.left = rect.left;
		indexRect.right = rect.right;
		indexRect.top = rect.top;
		indexRect.bottom = rect.bottom;
	}
}
