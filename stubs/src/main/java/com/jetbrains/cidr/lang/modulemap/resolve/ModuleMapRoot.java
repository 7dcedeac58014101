// Stand-in for the C/C++ language engine's module-map header root: the headers search root a module map given by path
// (a -fmodule-map-file) stands in; its directory is the root and the file its module map.
package com.jetbrains.cidr.lang.modulemap.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.ModuleMapAwareHeadersSearchRoot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public class ModuleMapRoot extends HeadersSearchRoot implements ModuleMapAwareHeadersSearchRoot {
  private final File myModuleMap;

  public ModuleMapRoot(@NotNull Project project, @NotNull File moduleMap) {
    super(project);
    myModuleMap = moduleMap;
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    File dir = myModuleMap.getAbsoluteFile().getParentFile();
    return dir == null ? null : LocalFileSystem.getInstance().findFileByIoFile(dir);
  }

  @Override
  public @NotNull String getName() {
    return myModuleMap.getAbsoluteFile().getParentFile().getName();
  }

  @Override
  public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    return true;
  }

  @Override
  public @Nullable VirtualFile findModuleMapVirtualFile() {
    return LocalFileSystem.getInstance().findFileByIoFile(myModuleMap);
  }

  @Override
  public @NotNull ModuleMapPathResolver createModuleMapPathResolver() {
    VirtualFile dir = getVirtualFile();
    return dir != null ? new ModuleMapDefaultPathResolver(dir) : ModuleMapPathResolver.NULL;
  }

  @Override
  public String toString() {
    return "module map " + myModuleMap.getPath();
  }
}
