// Stand-in for the host platform's BaseIntentionAction: an intention whose text is set by the subclass.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import org.jetbrains.annotations.NotNull;

public abstract class BaseIntentionAction implements IntentionAction {
  private String myText = "";

  @Override
  public @NotNull String getText() {
    return myText;
  }

  protected void setText(@NotNull String text) {
    myText = text;
  }
}
