// Stand-in for the host platform's BuildIssueException: an external system failure that carries the build issue it is about.
package com.intellij.openapi.externalSystem.issue;

import com.intellij.build.issue.BuildIssue;
import com.intellij.openapi.externalSystem.model.ExternalSystemException;
import org.jetbrains.annotations.NotNull;

public class BuildIssueException extends ExternalSystemException {
  private final BuildIssue myBuildIssue;

  public BuildIssueException(@NotNull BuildIssue issue) {
    super(issue.getDescription());
    myBuildIssue = issue;
  }

  public @NotNull BuildIssue getBuildIssue() {
    return myBuildIssue;
  }
}
