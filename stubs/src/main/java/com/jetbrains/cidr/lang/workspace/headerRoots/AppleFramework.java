// Stand-in for the C/C++ language engine's AppleFramework: a header search root that is an Apple framework bundle.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class AppleFramework extends HeadersSearchRoot {
  protected AppleFramework(@NotNull Project project) {
    super(project);
  }

  /** Hands the processor the framework bundles under a directory; the language engine builds them, none are found here. */
  public static boolean processFrameworksUnder(@NotNull HeadersSearchRoot root,
                                               @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile directory,
                                               @NotNull com.intellij.psi.search.PsiElementProcessor<com.intellij.psi.PsiFileSystemItem> processor,
                                               @NotNull java.util.Set<String> processed) {
    return true;
  }

  /** Whether the header lies in this framework's headers; the language engine knows them, none here. */
  public boolean containsHeader(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile header) {
    return false;
  }

  /** The folders of a framework bundle that hold its headers. */
  public static final java.util.List<String> HEADERS_DIR_NAMES = java.util.List.of("Headers", "PrivateHeaders");

  /** Whether the framework is a library's (a system SDK's) rather than one the project builds. */
  public boolean isLibrary() {
    return false;
  }

  /** The header roots nested in the framework (its inner frameworks); the language engine finds them, none here. */
  public @NotNull java.util.List<HeadersSearchRoot> getContainedHeaderRoots() {
    return java.util.Collections.emptyList();
  }

  /** The SDK or framework the framework lies in: its parent item. */
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getParentSdkOrFrameworkItem() {
    return getParent();
  }
}
