// Stand-in for the host platform's XDebuggerEditorsProvider: makes the editors in which debugger expressions are typed.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public abstract class XDebuggerEditorsProvider {
  public abstract @NotNull FileType getFileType();
}
