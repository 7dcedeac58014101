// Stand-in for the host platform's ContentImpl: a tab of a tool window, with the manager that holds it.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.Nullable;

public abstract class ContentImpl extends UserDataHolderBase implements Content {
  private @Nullable ContentManager myManager;

  public @Nullable ContentManager getManager() {
    return myManager;
  }

  public void setManager(@Nullable ContentManager manager) {
    myManager = manager;
  }
}
