// Stand-in for the C/C++ language engine's OCRenameFileProcessor: renames a file together with its variants (the header of a source, localized copies).
package com.jetbrains.cidr.lang.refactoring.rename;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

public class OCRenameFileProcessor {
  /** Receives each further file to rename with the given root name. */
  public interface VariantProcessor {
    void processVariant(@NotNull PsiFileSystemItem variant, @NotNull String newRootName);
  }
}
