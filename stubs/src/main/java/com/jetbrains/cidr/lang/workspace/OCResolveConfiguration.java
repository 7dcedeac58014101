// Stand-in for the C/C++ language engine's OCResolveConfiguration: one set of compiler settings files are resolved with.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface OCResolveConfiguration {
  @NotNull Project getProject();

  @NotNull String getDisplayName();

  /** The URLs of the source files resolved with this configuration. */
  @NotNull java.util.Collection<String> getSourceUrls();
  /** The compiler settings of each language the configuration has files of. */
  @NotNull java.util.Collection<OCCompilerSettings> getAllCompilerSettings();
}
