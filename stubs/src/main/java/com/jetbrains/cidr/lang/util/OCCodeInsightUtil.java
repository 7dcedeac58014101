// Stand-in for the C/C++ language engine's OCCodeInsightUtil: questions about code the editor's fixes ask.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class OCCodeInsightUtil {
  private OCCodeInsightUtil() {
  }

  /** Whether evaluating the element may change state; without the engine's analysis that cannot be ruled out. */
  public static boolean hasSideEffects(@NotNull PsiElement element) {
    return true;
  }

  /** Whether the symbol has no name written in the code (an anonymous struct or field). */
  public static boolean isUnnamed(@NotNull com.jetbrains.cidr.lang.symbols.OCSymbol symbol) {
    return symbol.getName().isEmpty();
  }

  /** Opens the file of the marker when asked to; no editor selection exists here. */
  public static void showCallableInEditorAndSelectBody(@NotNull com.intellij.psi.PsiFile file, @NotNull com.intellij.openapi.editor.RangeMarker marker,
                                                       @NotNull java.util.function.BooleanSupplier shouldShow) {
    com.intellij.openapi.vfs.VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null || !marker.isValid() || !shouldShow.getAsBoolean()) return;
    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(file.getProject())
      .openTextEditor(new com.intellij.openapi.fileEditor.OpenFileDescriptor(file.getProject(), virtualFile), true);
  }
}
