// Stand-in for the host platform's ElementPattern: a condition an object matches or not.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.Nullable;

public interface ElementPattern<T> {
  boolean accepts(@Nullable Object o);

  default boolean accepts(@Nullable Object o, ProcessingContext context) {
    return accepts(o);
  }
}
