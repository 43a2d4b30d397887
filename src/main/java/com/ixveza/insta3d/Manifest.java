package com.ixveza.insta3d;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated constant holding the C2D_MESSAGE permission name under the app package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixveza.insta3d.permission.C2D_MESSAGE";
    }
}
