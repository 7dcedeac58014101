// Stand-in for the C/C++ language engine's OCSymbolTableBuilder: builds the symbol tables of the given files; the engine's parser is not here, so it only moves the progress over its range.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class OCSymbolTableBuilder {
  private final ProgressIndicator myIndicator;

  public OCSymbolTableBuilder(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull Collection<VirtualFile> files, boolean headers) {
    myIndicator = indicator;
  }

  public void processBuildFiles(double fromFraction, double toFraction) {
    myIndicator.checkCanceled();
    myIndicator.setFraction(toFraction);
  }
}
