/*
 * Holds a single permission name as a compile-time String constant inside a nested class.
 */
package com.dorrador.app2;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "com.example.app4.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
