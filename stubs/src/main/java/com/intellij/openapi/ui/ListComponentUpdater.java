// Stand-in for the host platform's ListComponentUpdater: refreshes the items of a chooser that is still being filled.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface ListComponentUpdater {
  void replaceModel(@NotNull List<?> data);

  void paintBusy(boolean paintBusy);
}
