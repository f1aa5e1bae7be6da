/*
 * Exposes the package's custom permission names as string constants, grouped in a nested holder
 * class.
 */
package com.meldelix.wordsontour;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.meldelix.wordsontour.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.meldelix.wordsontour.permission.RECEIVE_ADM_MESSAGE";
  }
}
