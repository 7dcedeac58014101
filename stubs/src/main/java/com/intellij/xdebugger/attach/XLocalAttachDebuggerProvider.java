// Stand-in for the host platform's XLocalAttachDebuggerProvider: offers the debuggers that can attach to a process of this machine.
package com.intellij.xdebugger.attach;

import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface XLocalAttachDebuggerProvider extends XAttachDebuggerProvider {
  @NotNull List<XLocalAttachDebugger> getAvailableDebuggers(@NotNull Project project, @NotNull ProcessInfo processInfo,
                                                            @NotNull UserDataHolder contextHolder);

  @Override
  default boolean isAttachHostApplicable(@NotNull XAttachHost attachHost) {
    return attachHost instanceof LocalAttachHost;
  }

  @Override
  default @NotNull List<? extends XAttachDebugger> getAvailableDebuggers(@NotNull Project project, @NotNull XAttachHost hostInfo,
                                                                         @NotNull ProcessInfo process, @NotNull UserDataHolder contextHolder) {
    return getAvailableDebuggers(project, process, contextHolder);
  }
}
