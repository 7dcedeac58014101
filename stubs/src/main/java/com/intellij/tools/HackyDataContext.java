// Stand-in for the host platform's HackyDataContext: a data context that answers through the context it wraps.
package com.intellij.tools;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HackyDataContext implements DataContext {
  private final DataContext myDelegate;

  public HackyDataContext(@NotNull DataContext delegate) {
    myDelegate = delegate;
  }

  @Override
  public @Nullable Object getData(@NotNull String dataId) {
    return myDelegate.getData(dataId);
  }
}
