/*
 * Holds a list of collections and sorts it lazily: adding marks it unsorted, and the next
 * getCollections call sorts it in place, newest last record first, with collections lacking a
 * last-record date at the end.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CollectionsModel extends BaseModel {
    private ArrayList<CollectionModel> collections = new ArrayList<>();
    /**
     * Starts true because an empty list is already in order.
     */
    private boolean isSorted = true;

    public void add(CollectionModel collectionModel) {
        collections.add(collectionModel);
        isSorted = false;
    }

    public ArrayList<CollectionModel> getCollections() {
        // Sorting happens only here and only after an add; changing a collection's date or the
        // returned list later does not trigger a new sort.
        if (isSorted == false) {
            Collections.sort(collections, new Comparator<CollectionModel>() {
                @Override
                public int compare(CollectionModel collectionModel, CollectionModel collectionModel2) {
                    // E.g. a later date sorts before an earlier one, any dated collection sorts
                    // before an undated one, and two undated ones compare equal and keep their
                    // insertion order, since Collections.sort is stable.
                    if (collectionModel.getLastRecordAtAsDate() == null && collectionModel2.getLastRecordAtAsDate() == null)
                        return 0;
                    if (collectionModel2.getLastRecordAtAsDate() == null)
                        return -1;
                    if (collectionModel.getLastRecordAtAsDate() == null)
                        return 1;

                    // The arguments are swapped relative to the natural order, which makes the
                    // sort descending.
                    return collectionModel2.getLastRecordAtAsDate().compareTo(collectionModel.getLastRecordAtAsDate());
                }
            });
            isSorted = true;
        }


        return collections;
    }
}
