// Stand-in for the host platform's XAttachDebuggerProvider: offers the debuggers that can attach to a process of a host.
package com.intellij.xdebugger.attach;

import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface XAttachDebuggerProvider {
  boolean isAttachHostApplicable(@NotNull XAttachHost attachHost);

  @NotNull List<? extends XAttachDebugger> getAvailableDebuggers(@NotNull Project project, @NotNull XAttachHost hostInfo,
                                                                 @NotNull ProcessInfo process, @NotNull UserDataHolder contextHolder);

  /** The group the processes this provider can attach to are listed under; none by default. */
  default XAttachPresentationGroup<ProcessInfo> getPresentationGroup() {
    return null;
  }
}
