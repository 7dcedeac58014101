// Stand-in for the C/C++ language engine's OCModuleResolver: finds the headers of a module an @import names.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class OCModuleResolver {
  /** Passes the headers of the module to the processor, until it answers false; a resolver that knows none passes nothing. */
  protected boolean processHeaders(@NotNull OCInclusionContext context,
                                   @NotNull List<String> moduleNameParts,
                                   @NotNull Processor<? super VirtualFile> headerProcessor) {
    return true;
  }

  /** The same for a module named by its qualified name, as an @import names it. */
  protected boolean processHeaders(@NotNull OCInclusionContext context,
                                   @NotNull com.jetbrains.cidr.lang.qualifiedName.QualifiedName moduleName,
                                   @NotNull Processor<? super VirtualFile> headerProcessor) {
    return true;
  }
}
