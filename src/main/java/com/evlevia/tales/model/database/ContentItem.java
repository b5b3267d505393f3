/*
 * Sugar ORM record for one piece of content, holding its id, numeric type, image, title,
 * description, liked state, edition and ad flag. Each constructor with arguments chains to the
 * five-argument one, which starts the item unliked. The static helper turns a type number into a
 * section label. Items compare so that a sorted list runs from the highest content id down.
 */
package com.evlevia.tales.model.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class ContentItem extends SugarRecord implements Comparable<ContentItem> {

	/**
	 * Declared unique, so the table holds at most one row per content id.
	 */
	@Unique
	long contentId;
	int contentType;
	String contentImage, contentTitle, contentDescription;
	/**
	 * Stored as an int: 1 for liked and 0 otherwise, as written by setLiked and read by isLiked.
	 */
	int liked;
	int editionId;
	boolean isAd;

	/**
	 * Empty constructor, used by the ORM to create instances when it loads rows.
	 */
	public ContentItem() {

	}

	public ContentItem(long contentId, int contentType, String contentImage,
			String contentTitle, String contentDescription) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.contentImage = contentImage;
		this.contentTitle = contentTitle;
		this.contentDescription = contentDescription;
		this.liked = 0;
	}

	public ContentItem(long contentId, int contentType, String contentImage,
			String contentTitle, String contentDescription, int editionID) {

		this(contentId, contentType, contentImage, contentTitle,
				contentDescription);

		this.editionId = editionID;
	}

	public ContentItem(long contentId, int contentType, String contentImage,
			String contentTitle, String contentDescription, boolean isAd) {
		this(contentId, contentType, contentImage, contentTitle,
				contentDescription);

		this.isAd = isAd;
	}

	public boolean isAd() {
		return isAd;
	}

	public long getContentID() {
		return contentId;
	}

	public String getContentImage() {
		return contentImage;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public int getContentType() {
		return contentType;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public void setLiked(boolean isLiked) {
		this.liked = isLiked ? 1 : 0;
	}

	public boolean isLiked() {
		return liked == 1;
	}

	public int getEditionID() {
		return this.editionId;
	}

	public static String getContentItemDescription(int contentType) {
		String description = "";

		// Types 1 to 4 map to labels; any other value falls through and returns the initial
		// description unchanged.
		switch (contentType) {
		case 1:
			description = "Stories";
			break;
		case 2:
			description = "Jokes";
			break;
		case 3:
			description = "Quoting";
			break;
		case 4:
			description = "Do you know?";
			break;
		}

		return description;
	}

	@Override
	public int compareTo(ContentItem another) {
		// Sorts by id in descending order: comparing item 5 with item 9 gives 9 - 5 = 4, so item 5
		// sorts after item 9.
		return (int) (another.getContentID() - this.getContentID());
	}
}
