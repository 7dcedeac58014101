// Stand-in for the C/C++ language engine's HeadersSearchRoot: a directory headers are looked up in, seen as a PSI item.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;

public abstract class HeadersSearchRoot implements PsiFileSystemItem {
  private final Project project;

  protected HeadersSearchRoot(@NotNull Project project) {
    this.project = project;
  }

  public @NotNull Project getProject() {
    return project;
  }

  /** Whether the root holds the project's own headers rather than library ones. */
  public abstract boolean isUserHeaders();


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
}
