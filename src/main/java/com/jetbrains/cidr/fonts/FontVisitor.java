/*
 * Callback base with no-op defaults: readers call startFamily, then font for each face, then
 * endFamily.
 */
package com.jetbrains.cidr.fonts;

import org.jetbrains.annotations.NotNull;

public abstract class FontVisitor {
  public void startFamily(@NotNull String family) {
  }

  public void font(@NotNull String name, @NotNull String style) {
  }

  public void endFamily(@NotNull String family) {
  }
}
