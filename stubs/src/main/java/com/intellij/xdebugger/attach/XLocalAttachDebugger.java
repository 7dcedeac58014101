// Stand-in for the host platform's XLocalAttachDebugger: a debugger that attaches to a process of this machine.
package com.intellij.xdebugger.attach;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface XLocalAttachDebugger extends XAttachDebugger {
  void attachDebugSession(@NotNull Project project, @NotNull ProcessInfo info) throws ExecutionException;

  @Override
  default void attachDebugSession(@NotNull Project project, @NotNull XAttachHost attachHost, @NotNull ProcessInfo info)
    throws ExecutionException {
    attachDebugSession(project, info);
  }
}
