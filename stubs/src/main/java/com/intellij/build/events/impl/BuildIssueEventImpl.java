// Stand-in for the host platform's BuildIssueEventImpl: a build message that carries a build issue (its title is the message).
package com.intellij.build.events.impl;

import com.intellij.build.events.MessageEvent;
import com.intellij.build.issue.BuildIssue;
import org.jetbrains.annotations.NotNull;

public class BuildIssueEventImpl extends MessageEventImpl {
  private final BuildIssue myIssue;

  public BuildIssueEventImpl(@NotNull Object parentId, @NotNull BuildIssue issue, @NotNull MessageEvent.Kind kind) {
    super(parentId, kind, null, issue.getTitle(), issue.getDescription());
    myIssue = issue;
  }

  public @NotNull BuildIssue getIssue() {
    return myIssue;
  }
}
