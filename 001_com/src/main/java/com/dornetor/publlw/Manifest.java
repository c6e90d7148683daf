/*
 * Exposes the permission name for cloud-to-device messages as a string constant.
 */
package com.dornetor.publlw;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dornetor.sdk.base.gcm.permission.C2D_MESSAGE";
    }
}
