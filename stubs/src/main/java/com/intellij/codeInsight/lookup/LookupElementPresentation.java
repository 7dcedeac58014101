// Stand-in for the host platform's LookupElementPresentation: how a completion item is shown.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.Nullable;

public class LookupElementPresentation {
  private String myItemText;
  private String myTypeText;

  public @Nullable String getItemText() {
    return myItemText;
  }

  public void setItemText(@Nullable String text) {
    myItemText = text;
  }

  public @Nullable String getTypeText() {
    return myTypeText;
  }

  public void setTypeText(@Nullable String text) {
    myTypeText = text;
  }
}
