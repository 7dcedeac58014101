// Stand-in for the C/C++ language engine's RealFramework: a framework bundle found on disk (Foo.framework), seen as a header search root.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a framework bundle directory and an optional parent item. Equality and hash go by the
 * directory alone. The name drops the extension, so Foo.framework gives Foo. In this stub,
 * processChildren visits nothing and reports success.
 */
public class RealFramework extends AppleFramework {
  private final VirtualFile myRoot;
  private final @Nullable PsiFileSystemItem myParent;
  private final UserDataHolderBase myUserData = new UserDataHolderBase();

  public RealFramework(@NotNull Project project, @NotNull VirtualFile root, @Nullable PsiFileSystemItem parent) {
    super(project);
    myRoot = root;
    myParent = parent;
  }

  /** The framework's name: the bundle's name without ".framework". */
  @Override
  public @NotNull String getName() {
    return myRoot.getNameWithoutExtension();
  }

  @Override
  public @NotNull VirtualFile getVirtualFile() {
    return myRoot;
  }

  @Override
  public boolean isUserHeaders() {
    return false;
  }

  /** Without the language engine the headers of the framework are not walked. */
  @Override
  public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    return true;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    return null;
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    return null;
  }

  @Override
  public @Nullable PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public boolean isValid() {
    return myRoot.isValid();
  }

  @Override
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return myUserData.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myUserData.putUserData(key, value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RealFramework && ((RealFramework)o).myRoot.equals(myRoot);
  }

  @Override
  public int hashCode() {
    return myRoot.hashCode();
  }

  @Override
  public String toString() {
    return "framework:" + myRoot.getPath();
  }
}
