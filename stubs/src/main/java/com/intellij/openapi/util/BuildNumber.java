// Stand-in for the host platform's BuildNumber: a product build such as 243.1234.5, or SNAPSHOT, kept as given.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class BuildNumber {
  private final @NotNull String myText;

  private BuildNumber(@NotNull String text) {
    myText = text;
  }

  public static @NotNull BuildNumber fromString(@NotNull String text) {
    return new BuildNumber(text);
  }

  public @NotNull String asString() {
    return myText;
  }

  @Override
  public String toString() {
    return asString();
  }
}
