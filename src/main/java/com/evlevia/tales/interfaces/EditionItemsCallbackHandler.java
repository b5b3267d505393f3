/*
 * Callback contract for edition loading: one method receives the fetched EditionItem list, and the
 * other signals that loading failed.
 */
package com.evlevia.tales.interfaces;

import com.evlevia.tales.model.database.EditionItem;

import java.util.List;

public interface EditionItemsCallbackHandler {

    void onEditionsRecieved(List<EditionItem> items);

    void onLoadingEditionsErrorOccurred();
}
