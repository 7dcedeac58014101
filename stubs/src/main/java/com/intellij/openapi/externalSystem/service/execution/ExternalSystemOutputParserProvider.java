// Stand-in for the host platform's ExternalSystemOutputParserProvider: the output parsers of an external system's tasks.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.build.output.BuildOutputParser;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface ExternalSystemOutputParserProvider {
  @NotNull ProjectSystemId getExternalSystemId();

  @NotNull List<BuildOutputParser> getBuildOutputParsers(@NotNull ExternalSystemTaskId taskId);
}
