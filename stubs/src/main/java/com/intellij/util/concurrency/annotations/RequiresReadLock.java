// Stand-in for the host platform's RequiresReadLock annotation.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresReadLock {
  boolean generateAssertion() default true;
}
