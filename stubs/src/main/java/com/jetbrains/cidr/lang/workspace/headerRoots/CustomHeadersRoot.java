// Stand-in for the C/C++ language engine's CustomHeadersRoot: a root made of a given set of header files under one directory.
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
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds a root directory and a copied, insertion-ordered set of headers. The name comes from the
 * directory, or is empty when there is none. The root counts as valid when it has no directory. In
 * this stub, processChildren visits nothing and reports success.
 */
public abstract class CustomHeadersRoot extends HeadersRoot {
  protected final Project myProject;
  protected final VirtualFile myRoot;
  protected final Set<VirtualFile> myHeaders;
  private final UserDataHolderBase myUserData = new UserDataHolderBase();

  protected CustomHeadersRoot(@NotNull Project project, @Nullable VirtualFile root, @NotNull Collection<VirtualFile> headers,
                              @NotNull HeadersSearchPath.Kind kind) {
    super(project, kind);
    myProject = project;
    myRoot = root;
    myHeaders = new LinkedHashSet<>(headers);
  }

  public @NotNull Set<VirtualFile> getHeaders() {
    return myHeaders;
  }

  public abstract @Nls String getPresentableName();

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    return myRoot;
  }

  @Override
  public @NotNull String getName() {
    return myRoot != null ? myRoot.getName() : "";
  }

  @Override
  public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    return true;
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
    return myRoot == null || myRoot.isValid();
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
  public String toString() {
    return getKind() + ":" + getPresentableName();
  }
}
