// Stand-in for the C/C++ language engine's IncludedHeadersRoot: a directory headers are looked up in, held by a file pointer.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncludedHeadersRoot extends HeadersRoot {
  private final VirtualFilePointer myPointer;
  private final UserDataHolderBase myUserData = new UserDataHolderBase();

  private final boolean myRecursive;

  public IncludedHeadersRoot(@NotNull Project project, @NotNull VirtualFilePointer pointer, @NotNull HeadersSearchPath.Kind kind) {
    this(project, pointer, kind, false);
  }

  /** A root whose subdirectories are searched as well when [recursive] is set. */
  public IncludedHeadersRoot(@NotNull Project project, @NotNull VirtualFilePointer pointer, @NotNull HeadersSearchPath.Kind kind,
                             boolean recursive) {
    super(project, kind);
    myPointer = pointer;
    myRecursive = recursive;
  }

  public @NotNull String getUrl() {
    return myPointer.getUrl();
  }

  public boolean isRecursive() {
    return myRecursive;
  }

  public @NotNull VirtualFilePointer getPointer() {
    return myPointer;
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    return myPointer.getFile();
  }

  @Override
  public @NotNull String getName() {
    return myPointer.getFileName();
  }

  /** Without the language engine the headers under the root are not walked. */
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
    return myPointer.isValid();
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
    return getKind() + ":" + myPointer.getUrl();
  }

  /** Whether the language engine added the root itself rather than taking it from the compiler switches; none here. */
  public boolean isSynthetic() {
    return false;
  }
}
