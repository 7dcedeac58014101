// Stand-in for the C/C++ language engine's ExplicitFramework: a framework given explicitly to the compiler, known by an id.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class ExplicitFramework extends AppleFramework {
  protected ExplicitFramework(@NotNull Project project) {
    super(project);
  }

  public abstract @NotNull String getId();

  private String myName;

  /** A framework of that name made of given headers (not a folder on disk). */
  protected ExplicitFramework(@NotNull Project project, @NotNull String name) {
    this(project);
    myName = name;
  }

  public @NotNull String getName() {
    return myName != null ? myName : getId();
  }

  /** The framework's headers. */
  public @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getHeaders() {
    return java.util.Collections.emptyList();
  }

  public boolean containsHeader(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile file) {
    return file != null && getHeaders().contains(file);
  }

  /** The folder a module map of the framework is looked for in; none by default. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getModuleMapBaseDirectory() {
    return null;
  }

  /** The framework's module map: module.modulemap (else module.map) in the base folder. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile findModuleMapVirtualFile() {
    com.intellij.openapi.vfs.VirtualFile dir = getModuleMapBaseDirectory();
    if (dir == null) return null;
    com.intellij.openapi.vfs.VirtualFile file = dir.findChild("module.modulemap");
    return file != null ? file : dir.findChild("module.map");
  }

  public boolean isLibrary() {
    return true;
  }

  @Override
  public boolean isUserHeaders() {
    return false;
  }

  private final com.intellij.openapi.util.UserDataHolderBase myUserData = new com.intellij.openapi.util.UserDataHolderBase();

  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return null;
  }

  @Override
  public boolean processChildren(@NotNull com.intellij.psi.search.PsiElementProcessor<com.intellij.psi.PsiFileSystemItem> processor) {
    return true;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public <T> T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    return myUserData.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, T value) {
    myUserData.putUserData(key, value);
  }

  /** Whether a module map made for the framework infers one submodule per header. */
  public boolean shouldModuleMapInferSubmodules() {
    return true;
  }
}
