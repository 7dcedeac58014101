// Stand-in for the host platform's CopyProvider: a component that can copy its selection to the clipboard.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;

public interface CopyProvider {
  void performCopy(@NotNull DataContext dataContext);

  boolean isCopyEnabled(@NotNull DataContext dataContext);

  boolean isCopyVisible(@NotNull DataContext dataContext);
}
