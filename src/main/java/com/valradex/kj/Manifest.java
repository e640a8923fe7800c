/*
 * Holds one permission name string as a nested constant.
 */
package com.valradex.kj;

public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
