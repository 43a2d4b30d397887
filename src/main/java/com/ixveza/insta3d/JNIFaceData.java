/*
 * Name and uniqID pair that the native lookups in FlyJNILib take and return.
 */
package com.ixveza.insta3d;

public class JNIFaceData {
    public String name;
    public String uniqID;
}
