/*
 * Keeps the project's file symbol tables cache in step with frameworks and linked Xcode projects.
 * Adding a framework caches the public headers that the module map logic selects for it. Removing
 * a framework drops everything cached under its root. Linked projects are handled by filtering
 * their files down to header names, then adding or removing just those.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeFileSymbolTablesCacheUtil {
  public static void addFramework(@NotNull Project project, @Nullable VirtualFile frameworkRoot) {
    if (frameworkRoot == null) return;
    FileSymbolTablesCache.getInstance(project).addFilesToCache(ModuleMapUtil.getPublicHeadersToInclude(new RealFramework(project, frameworkRoot, null)));

  }

  public static void removeFramework(@NotNull Project project, @Nullable VirtualFile frameworkRoot) {
    FileSymbolTablesCache.getInstance(project).removeAllChildrenFromCache(frameworkRoot);
  }

  public static void addLinkedProject(@Nullable PBXProjectFile linkedProject) {
    if (linkedProject == null) return;
    // Only files whose names count as headers are cached, so source files in the linked project
    // are skipped; removal below uses the same filter, so it undoes exactly what was added.
    FileSymbolTablesCache.getInstance(linkedProject.getProject())
      .addFilesToCache(ContainerUtil.filter(linkedProject.getFiles(), f -> OCFileTypeHelpers.isHeaderFile(f.getName())));
  }
  public static void removeLinkedProject(@Nullable PBXProjectFile linkedProject) {
    if (linkedProject == null) return;
    FileSymbolTablesCache.getInstance(linkedProject.getProject())
      .removeFilesFromCache(ContainerUtil.filter(linkedProject.getFiles(), f -> OCFileTypeHelpers.isHeaderFile(f.getName())));
  }
}
