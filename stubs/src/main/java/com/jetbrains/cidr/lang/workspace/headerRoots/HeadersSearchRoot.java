// Stand-in for the C/C++ language engine's HeadersSearchRoot: a directory headers are looked up in, seen as a PSI item.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;

public abstract class HeadersSearchRoot implements PsiFileSystemItem {
  private final Project project;
  protected final Project myProject;

  protected HeadersSearchRoot(@NotNull Project project) {
    this.project = project;
    this.myProject = project;
  }

  public @NotNull Project getProject() {
    return project;
  }

  /** The root as shown to the user: its directory's path, else its name. */
  public @NotNull String getPresentableName() {
    com.intellij.openapi.vfs.VirtualFile file = getVirtualFile();
    return file != null ? file.getPresentableUrl() : getName();
  }

  /** Whether the root holds the project's own headers rather than library ones. */
  public boolean isUserHeaders() {
    return false;
  }

  /** The roots a module map of this root may stand in; the language engine computes them, none here. */
  public @NotNull java.util.Collection<? extends HeadersSearchRoot> getPossibleModuleMapLocations() {
    return java.util.Collections.emptyList();
  }

  // A root is a directory seen as a PSI item with no syntax tree of its own.
  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public boolean isValid() {
    return getVirtualFile() != null && getVirtualFile().isValid();
  }

  @Override
  public com.intellij.psi.PsiFile getContainingFile() {
    return null;
  }

  @Override
  public com.intellij.psi.PsiElement getParent() {
    return null;
  }

  @Override
  public com.intellij.psi.PsiElement @NotNull [] getChildren() {
    return com.intellij.psi.PsiElement.EMPTY_ARRAY;
  }

  @Override
  public com.intellij.psi.PsiElement getFirstChild() {
    return null;
  }

  @Override
  public com.intellij.psi.PsiElement getLastChild() {
    return null;
  }

  @Override
  public com.intellij.psi.PsiElement getNextSibling() {
    return null;
  }

  @Override
  public com.intellij.psi.PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public int getTextLength() {
    return 0;
  }

  @Override
  public String getText() {
    return null;
  }

  @Override
  public com.intellij.lang.ASTNode getNode() {
    return null;
  }

  private final java.util.Map<com.intellij.openapi.util.Key<?>, Object> myUserData = new java.util.concurrent.ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)myUserData.get(key);
  }

  @Override
  public <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, T value) {
    if (value == null) myUserData.remove(key);
    else myUserData.put(key, value);
  }


  /** The kind of headers the root holds. */
  public @NotNull HeadersSearchPath.Kind getKind() {
    return isUserHeaders() ? HeadersSearchPath.Kind.USER : HeadersSearchPath.Kind.SYSTEM;
  }

  /** Hands the processor the header roots found under the directory; without the language engine none are found. */
  public static boolean processUnder(@NotNull com.intellij.util.Processor<? super HeadersSearchRoot> processor,
                                     @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile directory,
                                     boolean recursive, @NotNull Project project) {
    return true;
  }

  /** Hands every file under the root to the processor, skipping what it asks to skip; false from it stops. */
  public boolean processChildren(@NotNull HeadersSearchRootProcessor processor) {
    com.intellij.openapi.vfs.VirtualFile root = getVirtualFile();
    return root == null || processChildren(root, processor);
  }

  private static boolean processChildren(@NotNull com.intellij.openapi.vfs.VirtualFile dir, @NotNull HeadersSearchRootProcessor processor) {
    for (com.intellij.openapi.vfs.VirtualFile child : dir.getChildren()) {
      if (processor.shouldSkip(child)) continue;
      if (!processor.process(child)) return false;
      if (child.isDirectory() && !processChildren(child, processor)) return false;
    }
    return true;
  }
}
