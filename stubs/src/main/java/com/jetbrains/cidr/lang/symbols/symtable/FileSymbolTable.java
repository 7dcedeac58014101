// Stand-in for the C/C++ language engine's FileSymbolTable: the symbols one file declares in one context.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public interface FileSymbolTable {
  @NotNull VirtualFile getContainingFile();

  /** The symbols of the table, in the order the file declares them. */
  default @NotNull List<?> getContents() {
    return Collections.emptyList();
  }

  /** The table of the file in the context; the engine builds tables, none here. */
  static @Nullable FileSymbolTable forFile(@NotNull VirtualFile file, @NotNull OCInclusionContext context) {
    return null;
  }

  /** Hands the table's symbols that the state lets through to the processor; false when it stopped. */
  default boolean processSymbols(@NotNull Processor<? super OCSymbol> processor,
                                 @Nullable String name,
                                 @NotNull ProcessingState state,
                                 @Nullable Object kinds,
                                 @Nullable Object range,
                                 @Nullable Object filter) {
    return true;
  }

  /** What one walk over the tables of a file and its inclusions keeps: the context and which files and symbols it enters. */
  final class ProcessingState {
    public final OCInclusionContext context;
    public final boolean stopAtFirst;
    public final Predicate<VirtualFile> fileFilter;
    public final Predicate<? super OCSymbol> symbolFilter;

    public ProcessingState(@NotNull OCInclusionContext context,
                           boolean stopAtFirst,
                           @NotNull Predicate<VirtualFile> fileFilter,
                           @NotNull Predicate<? super OCSymbol> symbolFilter) {
      this.context = context;
      this.stopAtFirst = stopAtFirst;
      this.fileFilter = fileFilter;
      this.symbolFilter = symbolFilter;
    }
  }

  /** The table of the PSI file in the context; the engine builds tables, none here. */
  static @Nullable FileSymbolTable forFile(@NotNull com.intellij.psi.PsiFile file, @NotNull OCInclusionContext context) {
    return null;
  }

  /** Hands every symbol of the table to the processor; false when it stopped. */
  default boolean processFile(@NotNull Processor<? super OCSymbol> processor) {
    for (Object symbol : getContents()) {
      if (symbol instanceof OCSymbol && !processor.process((OCSymbol)symbol)) return false;
    }
    return true;
  }

  /** The table's first symbol of the name and class. */
  default <T extends OCSymbol> @Nullable T findSymbol(@NotNull String name, @NotNull Class<T> symbolClass) {
    for (Object symbol : getContents()) {
      if (symbolClass.isInstance(symbol) && name.equals(((OCSymbol)symbol).getName())) return symbolClass.cast(symbol);
    }
    return null;
  }
}
