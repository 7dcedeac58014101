// Stand-in for the C/C++ language engine's OCActivityLog: the recent parsing and symbol-building activities of a
// project; none run here, so the log is empty.
package com.jetbrains.cidr.lang.symbols.symtable.building;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class OCActivityLog {
  private OCActivityLog() {
  }

  public static @NotNull List<String> getEntries(@NotNull Project project) {
    return Collections.emptyList();
  }
}
