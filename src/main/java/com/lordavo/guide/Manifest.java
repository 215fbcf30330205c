/*
 * Holds the package's C2D_MESSAGE permission name as a constant string.
 */
package com.lordavo.guide;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lordavo.guide.permission.C2D_MESSAGE";
    }
}
