/*
 * Describes one item of an enumeration: the enumeration's id, the item's own id, its name and a
 * photo. Identity is the pair of enumeration id and item id, used by both equals and hashCode.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class EnumItemModel extends BaseModel {
    /**
     * Fields have package access, so other classes in this package can set name directly without
     * the trimming setName applies.
     */
    String enumId;
    String name;
    String photo;
    String id;

    public EnumItemModel() {

    }

    /**
     * Stores the name as given, without the trim that setName applies.
     */
    public EnumItemModel(String enumId, String id, String name) {
        this.enumId = enumId;
        this.id = id;
        this.name = name;
    }

    public String getEnumId() {
        return enumId;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name.trim() : name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Name and photo are ignored, so items with the same two ids but different names are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumItemModel that = (EnumItemModel) o;

        if (enumId != null ? !enumId.equals(that.enumId) : that.enumId != null) return false;
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    @Override
    public int hashCode() {
        // Null ids count as 0, e.g. both null gives 31 * 0 + 0 = 0.
        int result = enumId != null ? enumId.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
