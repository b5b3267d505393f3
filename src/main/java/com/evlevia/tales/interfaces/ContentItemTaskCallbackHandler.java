/*
 * Callback contract through which a task hands back the ContentItem records it fetched, as one
 * list.
 */
package com.evlevia.tales.interfaces;

import com.evlevia.tales.model.database.ContentItem;

import java.util.List;

public interface ContentItemTaskCallbackHandler {
	void fetchedInitialItemsCallback(List<ContentItem> contentItems);
}
