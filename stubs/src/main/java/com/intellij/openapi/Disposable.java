// Stand-in for the host platform's Disposable: something with resources to release.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  /** Marks a Disposable that is the parent of others and does nothing itself. */
  interface Default extends Disposable {
    @Override
    default void dispose() {
    }
  }
}
