// Stand-in for the C/C++ language engine's OCCompilerSettings: the compiler switches and search paths of one language of a configuration.
package com.jetbrains.cidr.lang.workspace;

import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCCompilerSettings {
  @NotNull HeadersSearchRoots getHeadersSearchRoots();

  @NotNull List<ModuleSearchPath> getModuleSearchPaths();

  /** The editable compiler settings of one language or one source file of a configuration. */
  interface ModifiableModel {
    void setCompiler(@org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind kind,
                     @org.jetbrains.annotations.Nullable java.io.File executable,
                     @org.jetbrains.annotations.Nullable java.io.File workingDir);

    void setCompilerSwitches(@org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches switches);
  }

  /** The compiler switches; null when the settings have none. */
  default @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches getCompilerSwitches() {
    return null;
  }

  /** The text of the compiler's predefined macros; empty while the compiler was not asked. */
  default @NotNull String getPreprocessorDefines() {
    return "";
  }
}
