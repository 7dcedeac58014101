// Stand-in for the C/C++ language engine's OCInitialBuildingActivity: one step of the initial symbol building of a project.
package com.jetbrains.cidr.lang.symbols.symtable;

import org.jetbrains.annotations.NotNull;

public interface OCInitialBuildingActivity {
  void build(@NotNull OCBuildingActivityProgressIndicator indicator, @NotNull OCInitialBuildingInfo userData);
}
