// Stand-in for the host platform's GotItComponentBuilder: the content of a "got it" tooltip and what its button does.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class GotItComponentBuilder {
  private final String myText;
  private @NotNull Runnable myButtonAction = () -> { };

  public GotItComponentBuilder(@NotNull String text) {
    myText = text;
  }

  public @NotNull String getText() {
    return myText;
  }

  public @NotNull GotItComponentBuilder onButtonClick(@NotNull Runnable action) {
    myButtonAction = action;
    return this;
  }
}
