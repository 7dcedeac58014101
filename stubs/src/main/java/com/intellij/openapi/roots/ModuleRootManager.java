// Stand-in for the host platform's ModuleRootManager: a module's roots, the content roots of its module entity in the workspace model.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the host, where it is a module service, getInstance builds a new manager on every call,
 * and getContentRoots rescans the workspace model for the module entity of the same name.
 */
public class ModuleRootManager {
  private final Module myModule;

  protected ModuleRootManager(@NotNull Module module) {
    myModule = module;
  }

  public static @NotNull ModuleRootManager getInstance(@NotNull Module module) {
    return new ModuleRootManager(module);
  }

  public @NotNull Module getModule() {
    return myModule;
  }

  public @NotNull ModuleFileIndex getFileIndex() {
    return new ModuleFileIndex(myModule);
  }

  public VirtualFile @NotNull [] getContentRoots() {
    java.util.List<VirtualFile> roots = new java.util.ArrayList<>();
    java.util.Iterator<com.intellij.platform.workspace.jps.entities.ModuleEntity> modules =
      com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(myModule.getProject()).getCurrentSnapshot()
        .entities(com.intellij.platform.workspace.jps.entities.ModuleEntity.class).iterator();
    while (modules.hasNext()) {
      com.intellij.platform.workspace.jps.entities.ModuleEntity module = modules.next();
      if (!module.getName().equals(myModule.getName())) continue;
      for (com.intellij.platform.workspace.jps.entities.ContentRootEntity root : module.getContentRoots()) {
        VirtualFile file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(root.getUrl().getPresentableUrl());
        if (file != null) roots.add(file);
      }
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
