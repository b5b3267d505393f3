/*
 * Sugar ORM record for an edition, keyed by a unique edition id and carrying a display name and a
 * poster id. Sorted lists of editions run from the highest edition id down.
 */
package com.evlevia.tales.model.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class EditionItem extends SugarRecord implements
        Comparable<EditionItem> {

    @Unique
    int editionId;
    String editionName;
    int editionPosterId;

    public EditionItem() {

    }

    public EditionItem(int editionId, int editionPosterId, String editionName) {
        this.editionId = editionId;
        this.editionName = editionName;
        this.editionPosterId = editionPosterId;
    }

    public int getEditionId() {
        return editionId;
    }

    public String getEditionName() {
        return editionName;
    }

    public int getEditionPosterID() {
        return this.editionPosterId;
    }

    @Override
    public int compareTo(EditionItem another) {
        // Example: with this id 3 and another id 7 the result is 4, so edition 7 comes before
        // edition 3.
        return another.getEditionId() - this.getEditionId();
    }
}
