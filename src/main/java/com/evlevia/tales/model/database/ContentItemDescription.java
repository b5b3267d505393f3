/*
 * Sugar ORM record pairing a content id with a description string. Only the description is read
 * back, through its getter, and the empty constructor serves the ORM.
 */
package com.evlevia.tales.model.database;

import com.orm.SugarRecord;

public class ContentItemDescription extends SugarRecord{
	long contentId;
	String contentDescription;
	
	public ContentItemDescription() {
	
	}
	
	public ContentItemDescription(long contentId, String contentDescription) {
		this.contentId = contentId;
		this.contentDescription = contentDescription;
	}
	
	public String getContentDescription() {
		return this.contentDescription;
	}
}
