// Stand-in for the host platform's StatusText: the text a component shows while it is empty.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

public class StatusText {
  private @NotNull String text = "";

  public @NotNull String getText() {
    return text;
  }

  /** The text an empty component shows unless it is given another. */
  public static @NotNull String getDefaultEmptyText() {
    return "Nothing to show";
  }

  public @NotNull StatusText setText(@NotNull String text) {
    this.text = text;
    return this;
  }

  public static final com.intellij.ui.SimpleTextAttributes DEFAULT_ATTRIBUTES = com.intellij.ui.SimpleTextAttributes.GRAYED_ATTRIBUTES;

  private final java.util.List<String> secondaryText = new java.util.ArrayList<>();

  /** Adds a fragment to the second line; a listener makes it a link. */
  public @NotNull StatusText appendSecondaryText(@NotNull String text, @NotNull com.intellij.ui.SimpleTextAttributes attributes,
                                                 @org.jetbrains.annotations.Nullable java.awt.event.ActionListener listener) {
    secondaryText.add(text);
    return this;
  }

  public @NotNull String getSecondaryText() {
    return String.join("", secondaryText);
  }
}
