// Stand-in for the C/C++ language engine's OCTestFramework: the extension point test frameworks register under.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCTestFramework {
  public static final ExtensionPointName<OCTestFramework> EP_NAME = ExtensionPointName.create("cidr.lang.testFramework");

  public static @NotNull <T extends OCTestFramework> T getInstance(@NotNull Class<T> frameworkClass) {
    return EP_NAME.findExtensionOrFail(frameworkClass);
  }

  public boolean canContainsTest(@NotNull PsiFile file) {
    return true;
  }

  public void resumeTestIndex(@NotNull PsiFile file) {
  }

  public @Nullable OCTestLineMarkInfo getTestLineMarkInfo(@Nullable PsiElement testElement) {
    return null;
  }

  public boolean isTestMethodOrFunction(@Nullable com.jetbrains.cidr.lang.symbols.OCSymbol symbol, @Nullable PsiElement element,
                                        @NotNull com.intellij.openapi.project.Project project) {
    return false;
  }

  public boolean isTestClassOrStruct(@Nullable com.jetbrains.cidr.lang.symbols.OCSymbol symbol, @Nullable PsiElement element,
                                     @NotNull com.intellij.openapi.project.Project project) {
    return false;
  }

  public boolean isTestNamespace(@Nullable com.jetbrains.cidr.lang.symbols.OCSymbol symbol, @Nullable PsiElement element,
                                 @NotNull com.intellij.openapi.project.Project project) {
    return false;
  }

  public boolean isTestGlobalVar(@Nullable com.jetbrains.cidr.lang.symbols.OCSymbol symbol, @Nullable PsiElement element,
                                 @NotNull com.intellij.openapi.project.Project project) {
    return false;
  }
}
