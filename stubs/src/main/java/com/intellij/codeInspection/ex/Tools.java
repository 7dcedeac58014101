// Stand-in for the host platform's Tools: one inspection of a profile with its per-scope states; here only the inspection.
package com.intellij.codeInspection.ex;

import org.jetbrains.annotations.NotNull;

public interface Tools {
  @NotNull InspectionToolWrapper<?, ?> getTool();
}
