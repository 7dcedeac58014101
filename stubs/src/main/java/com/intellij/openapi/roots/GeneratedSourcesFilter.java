// Stand-in for the host platform's GeneratedSourcesFilter: tells generated source files apart, registered under
// com.intellij.generatedSourcesFilter.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class GeneratedSourcesFilter {
  public abstract boolean isGeneratedSource(@NotNull VirtualFile file, @NotNull Project project);
}
