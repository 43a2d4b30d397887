/*
 * Store entry record that GetCurrentStoreDataByIndex takes and returns.
 */
package com.ixveza.insta3d;

public class JNIStoreData {
    public String pID;
    public int nItems;
    public int bePurchased;
    public int beCurrentSale;
}
