// Stand-in for the host platform's StatusText: the text a component shows while it is empty.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

public class StatusText {
  private @NotNull String text = "";

  public @NotNull String getText() {
    return text;
  }

  public @NotNull StatusText setText(@NotNull String text) {
    this.text = text;
    return this;
  }
}
