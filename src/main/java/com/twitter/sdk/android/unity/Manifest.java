/*
 * Exposes a C2D_MESSAGE permission name, in the flowerdrops namespace, as a constant.
 */
package com.twitter.sdk.android.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galnetra.flowerdrops.permission.C2D_MESSAGE";
    }
}
