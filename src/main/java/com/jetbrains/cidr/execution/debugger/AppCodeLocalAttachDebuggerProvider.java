/*
 * Provides local-process attach through a single LLDB-based debugger. For any process the platform
 * asks about, getAvailableDebuggers returns a one-element list built by getLLDBDebugger. Other
 * code can also call getLLDBDebugger directly to obtain the same kind of debugger.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.xdebugger.attach.XLocalAttachDebugger;
import com.intellij.xdebugger.attach.XLocalAttachDebuggerProvider;
import com.jetbrains.cidr.execution.debugger.backend.AppCodeLLDBDriverConfiguration;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AppCodeLocalAttachDebuggerProvider implements XLocalAttachDebuggerProvider {
  @Override
  @NotNull
  public List<XLocalAttachDebugger> getAvailableDebuggers(@NotNull Project project,
                                                          @NotNull ProcessInfo processInfo,
                                                          @NotNull UserDataHolder contextHolder) {
    // The process info and context are not consulted, so every local process is offered the same
    // single choice.
    return Collections.singletonList(getLLDBDebugger(project));
  }

  @NotNull
  public static CidrLocalAttachDebugger getLLDBDebugger(@NotNull Project project) {
    // A new debugger and driver configuration are built on each call, with the project and null
    // passed to the configuration.
    return new CidrLocalAttachDebugger(new AppCodeLLDBDriverConfiguration(project, null));
  }
}
