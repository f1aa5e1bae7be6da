/*
 * Reads a resource id as a public static int field through reflection; a missing class or field
 * throws to the caller.
 */
package com.meldelix.core.util;

/**
 * Finds a resource id by the binary name of its R class and the field name, e.g.
 * "com.example.R$drawable" and "icon".
 */
public class ResourceIdUtil {
    public static int getResourceId(String className, String name)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        return Class.forName(className).getField(name).getInt(null);
    }
}
