// Stand-in for the C/C++ language engine's OCInplaceRenameHandler: starts in-place renames in the editor.
package com.jetbrains.cidr.lang.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCInplaceRenameHandler {
  public @Nullable Object createRenamer(@NotNull PsiElement element, @NotNull Editor editor) {
    return new OCInplaceRenamer();
  }
}
