/*
 * Resolves an Objective-C module import to the Swift-generated bridge header of that module and
 * hands the header to the processor, so Objective-C code can see declarations exported from Swift.
 */
package com.jetbrains.swift.symbols;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCModuleResolver;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.swift.bridging.SwiftBridgeHeaderProvider;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class OCSwiftModuleResolver extends OCModuleResolver {
  @Override
  protected boolean processHeaders(@NotNull OCInclusionContext context,
                                   @NotNull List<String> moduleNameParts,
                                   @NotNull Processor<? super VirtualFile> headerProcessor) {
    // Multi-part names such as Foo.Bar get no such header; returning true lets resolution carry on
    // as if nothing was found.
    if (moduleNameParts.size() != 1) {
      return true;
    }
    String moduleName = moduleNameParts.get(0);
    // Only single-part module names map to a <Module>/<Module>-Swift.h bridge header
    @NonNls String fileName = moduleName + "/" + moduleName + "-Swift.h";
    OCResolveConfiguration configuration = context.getConfiguration();
    VirtualFile file = SwiftBridgeHeaderProvider.getBridgeHeaderFile(fileName, configuration);
    if (file == null) {
      return true;
    }
    // The processor's result is returned unchanged, so a false result still stops the caller's
    // walk over headers.
    return headerProcessor.process(file);
  }
}
