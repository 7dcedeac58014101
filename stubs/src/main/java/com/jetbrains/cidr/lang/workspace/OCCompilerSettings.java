// Stand-in for the C/C++ language engine's OCCompilerSettings: the compiler switches and search paths of one language of a configuration.
package com.jetbrains.cidr.lang.workspace;

import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCCompilerSettings {
  @NotNull HeadersSearchRoots getHeadersSearchRoots();

  @NotNull List<ModuleSearchPath> getModuleSearchPaths();
}
