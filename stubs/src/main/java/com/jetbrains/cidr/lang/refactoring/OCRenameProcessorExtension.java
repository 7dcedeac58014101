// Stand-in for the C/C++ language engine's OCRenameProcessorExtension: the hooks the engine's file rename asks of each registered extension.
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.cidr.lang.refactoring.rename.OCRenameFileProcessor;
import org.jetbrains.annotations.NotNull;

public interface OCRenameProcessorExtension {
  ExtensionPointName<OCRenameProcessorExtension> EP_NAME = new ExtensionPointName<>("cidr.lang.renameProcessorExtension");

  boolean skipNonCodeUsage(@NotNull PsiNamedElement elementToRename, @NotNull UsageInfo usageInfo);

  void findExtraVariants(@NotNull PsiFileSystemItem variant, @NotNull String newRootName, @NotNull OCRenameFileProcessor.VariantProcessor variantProcessor);
}
