// Stand-in for the host platform's XAttachDebugger: a debugger that can attach to a process of an attach host.
package com.intellij.xdebugger.attach;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface XAttachDebugger {
  @NotNull String getDebuggerDisplayName();

  void attachDebugSession(@NotNull Project project, @NotNull XAttachHost attachHost, @NotNull ProcessInfo info) throws ExecutionException;
}
