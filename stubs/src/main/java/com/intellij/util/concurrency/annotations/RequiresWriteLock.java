// Stand-in for the host platform's RequiresWriteLock annotation.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresWriteLock {
  boolean generateAssertion() default true;
}
