// Stand-in for the host platform's SofterReference: a soft reference to a value.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

import java.lang.ref.SoftReference;

public class SofterReference<T> {
  private final SoftReference<T> myRef;

  public SofterReference(T referent) {
    myRef = new SoftReference<>(referent);
  }

  public @Nullable T get() {
    return myRef.get();
  }
}
