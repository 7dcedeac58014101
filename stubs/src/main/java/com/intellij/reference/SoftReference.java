// Stand-in for the host platform's SoftReference: a soft reference with a null-safe dereference.
package com.intellij.reference;

import org.jetbrains.annotations.Nullable;

import java.lang.ref.Reference;

public class SoftReference<T> extends java.lang.ref.SoftReference<T> {
  public SoftReference(T referent) {
    super(referent);
  }

  public static <T> @Nullable T dereference(@Nullable Reference<T> ref) {
    return ref == null ? null : ref.get();
  }
}
