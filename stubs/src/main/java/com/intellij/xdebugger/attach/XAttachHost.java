// Stand-in for the host platform's XAttachHost: a machine whose processes the debugger can attach to.
package com.intellij.xdebugger.attach;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessInfo;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public interface XAttachHost {
  default @NotNull List<ProcessInfo> getProcessList() throws ExecutionException {
    return Collections.emptyList();
  }
}
