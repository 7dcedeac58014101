// Stand-in for the C/C++ language engine's FileToBuildSymbolsCollector: names the files of a project whose symbol tables are built.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface FileToBuildSymbolsCollector {
  @NotNull Collection<VirtualFile> collectFilesToBuildTables(@NotNull Project project);
}
