// Stand-in for the host platform's InspectionToolProvider: a registered list of inspection classes.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public interface InspectionToolProvider {
  @NotNull Class<? extends LocalInspectionTool> @NotNull [] getInspectionClasses();
}
