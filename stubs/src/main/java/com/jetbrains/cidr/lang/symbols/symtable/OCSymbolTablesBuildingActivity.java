// Stand-in for the C/C++ language engine's OCSymbolTablesBuildingActivity: builds the project's symbol tables
// (no engine here: a rebuild is only recorded).
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class OCSymbolTablesBuildingActivity {
  private int rebuildCount;

  public static @NotNull OCSymbolTablesBuildingActivity getInstance(@NotNull Project project) {
    return project.getService(OCSymbolTablesBuildingActivity.class);
  }

  public void rebuildSymbols() {
    rebuildCount++;
  }

  /** How many rebuilds were asked for. */
  public int getRebuildCount() {
    return rebuildCount;
  }
}
