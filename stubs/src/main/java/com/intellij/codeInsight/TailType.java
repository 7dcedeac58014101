// Stand-in for the host platform's TailType: what completion types after an inserted item.
package com.intellij.codeInsight;

import org.jetbrains.annotations.NotNull;

public class TailType {
  /** A space, unless one already follows the item. */
  public static final TailType HUMBLE_SPACE_BEFORE_WORD = new TailType(" ");

  private final String myText;

  protected TailType(@NotNull String text) {
    myText = text;
  }

  public @NotNull String getText() {
    return myText;
  }
}
