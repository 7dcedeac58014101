// Stand-in for the host platform's StructuredIdeActivity: one run of a usage-statistics activity, from its start to its finish.
package com.intellij.internal.statistic;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructuredIdeActivity {
  private final Project project;
  private final IdeActivityDefinition definition;
  private boolean finished;

  public StructuredIdeActivity(@Nullable Project project, @NotNull IdeActivityDefinition definition) {
    this.project = project;
    this.definition = definition;
  }

  public boolean isFinished() {
    return finished;
  }

  public void finished() {
    finished = true;
  }
}
