// Stand-in for the host platform's GlobalInspectionTool: an inspection that runs over a whole analysis scope at once.
package com.intellij.codeInspection;

import com.intellij.analysis.AnalysisScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GlobalInspectionTool extends InspectionProfileEntry {
  public @Nullable String getStaticDescription() {
    return null;
  }

  /** Whether the host runs the inspection inside a read action. */
  public boolean isReadActionNeeded() {
    return true;
  }

  public boolean isEnabledByDefault() {
    return true;
  }

  /** Checks the scope, handing problems to the processor; nothing by default. */
  public void runInspection(@NotNull AnalysisScope scope,
                            @NotNull InspectionManager manager,
                            @NotNull GlobalInspectionContext globalContext,
                            @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
  }
}
