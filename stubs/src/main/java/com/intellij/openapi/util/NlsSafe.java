// Stand-in for the host platform's NlsSafe annotation.
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE_USE, ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD,
  ElementType.LOCAL_VARIABLE, ElementType.CONSTRUCTOR})
public @interface NlsSafe {
}
