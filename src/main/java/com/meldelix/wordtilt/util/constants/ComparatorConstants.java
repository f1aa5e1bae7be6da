/*
 * Return values for comparators: before sorts first, equal ties, after sorts later.
 */
package com.meldelix.wordtilt.util.constants;

public interface ComparatorConstants {
    int BEFORE = -1;
    int EQUAL = 0;
    int AFTER = 1;
}
