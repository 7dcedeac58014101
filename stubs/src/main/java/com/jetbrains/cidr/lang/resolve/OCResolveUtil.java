// Stand-in for the C/C++ language engine's OCResolveUtil: without symbol tables a file has no global symbols to walk.
package com.jetbrains.cidr.lang.resolve;

import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCResolveUtil {
  public static boolean processGlobalSymbols(@Nullable Object context, @NotNull PsiFile file, @NotNull Processor<? super OCSymbol> processor) {
    return true;
  }

  /** Throws when the current computation was cancelled. */
  public static void checkCanceled() {
    com.intellij.openapi.progress.ProgressManager.checkCanceled();
  }
}
