/**
 * Marks fields, parameters and return values in this package as non-null by default for static
 * analysis.
 */
@FieldValuesAreNonnullByDefault
@ParameterValuesAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package com.meldelix.wordtilt.jni.managers;

import com.meldelix.wordtilt.findbugs.FieldValuesAreNonnullByDefault;
import com.meldelix.wordtilt.findbugs.ParameterValuesAreNonnullByDefault;
import com.meldelix.wordtilt.findbugs.ReturnValuesAreNonnullByDefault;
