/*
 * Empty Serializable base type bounding models in GenericModelParser and IndexedHashList.
 */
package com.jalvotec.android.common.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

}
