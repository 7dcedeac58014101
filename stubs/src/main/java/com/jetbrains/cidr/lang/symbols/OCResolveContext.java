// Stand-in for the C/C++ language engine's OCResolveContext: where names are resolved from.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCResolveContext {
  private final Project myProject;
  private final PsiElement myElement;

  protected OCResolveContext(@NotNull Project project, @Nullable PsiElement element) {
    myProject = project;
    myElement = element;
  }

  public static @NotNull OCResolveContext forPsi(@NotNull PsiElement element) {
    return new OCResolveContext(element.getProject(), element);
  }

  public static @NotNull OCResolveContext forSymbol(@NotNull OCSymbol symbol, @NotNull Project project) {
    return new OCResolveContext(project, null);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable PsiElement getElement() {
    return myElement;
  }

  public static final com.intellij.openapi.util.Key<Boolean> FAIL_ON_RESOLVE_CYCLE = com.intellij.openapi.util.Key.create("FAIL_ON_RESOLVE_CYCLE");

  /** A context tied to no element of the project. */
  public static @NotNull OCResolveContext empty(@NotNull Project project) {
    return new OCResolveContext(project, null);
  }

  private boolean myProcessNonImported;
  public void setProcessNonImported(boolean processNonImported) {
    myProcessNonImported = processNonImported;
  }
  public boolean isProcessNonImported() {
    return myProcessNonImported;
  }
  /** The symbols the reference resolves to; none without symbol tables. */
  public @NotNull java.util.Collection<OCSymbol> resolveToSymbols(@Nullable OCSymbolReference reference, boolean resolveTypedefs, boolean strict) {
    return reference != null ? reference.resolveToSymbols(this) : java.util.List.of();
  }

  public static @NotNull OCResolveContext forNullablePsi(@Nullable PsiElement element, @NotNull Project project) {
    return new OCResolveContext(project, element);
  }
}
