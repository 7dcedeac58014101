// Stand-in for the host platform's ColorKey: the name of a color of the editor's color scheme.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

public final class ColorKey {
  private final String myName;

  private ColorKey(@NotNull String name) {
    myName = name;
  }

  public static @NotNull ColorKey createColorKey(@NotNull String name) {
    return new ColorKey(name);
  }

  public @NotNull String getExternalName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
