// Stand-in for the host platform's RequiresBackgroundThread marker annotation.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.PARAMETER})
public @interface RequiresBackgroundThread {
}
