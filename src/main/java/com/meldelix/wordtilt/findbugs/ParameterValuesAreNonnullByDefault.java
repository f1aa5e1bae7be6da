/*
 * Applied to a package or class, makes @Nonnull the JSR-305 default for every method parameter
 * inside it; kept at run time.
 */
package com.meldelix.wordtilt.findbugs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

@Documented
@Nonnull
@TypeQualifierDefault(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterValuesAreNonnullByDefault {
}
