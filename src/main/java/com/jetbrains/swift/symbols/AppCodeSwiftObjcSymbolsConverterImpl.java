/*
 * Extends the base Swift-to-Objective-C converter so that, when it looks for a Swift counterpart
 * of an Objective-C symbol, it finds the Apple framework holding the symbol's file and searches
 * that framework's per-header Swift module. When a match turns up, it records the framework as
 * used.
 */
package com.jetbrains.swift.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.navbar.OCNavbarExtension;
import com.jetbrains.swift.codeinsight.resolve.SwiftGlobalSymbols;
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveService;
import com.jetbrains.swift.codeinsight.resolve.processor.SwiftSymbolProcessor;
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcSymbolsConverterImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeSwiftObjcSymbolsConverterImpl extends SwiftObjcSymbolsConverterImpl {
  public AppCodeSwiftObjcSymbolsConverterImpl(@NotNull Project project,
                                              @NotNull PsiFile file,
                                              @Nullable OCResolveConfiguration configuration) {
    super(project, file, configuration);
  }

  @Override
  protected boolean findSwiftSymbolAndAddImport(@NotNull OCSymbol symbol, @NotNull SwiftSymbolProcessor processor) {
    // A symbol whose file lies outside any known Apple framework cannot be mapped to a framework
    // module, so the search reports no match.
    AppleFramework framework = OCNavbarExtension.findFramework(getMyProject(), symbol.getContainingFile());
    if (framework == null) {
      return false;
    }
    final String frameworkName = framework.getName();
    // The module name is the framework name joined to the header's base name; for example,
    // framework UIKit and file UIView.h give UIKit.UIView.
    final String moduleName = frameworkName + "." + FileUtilRt.getNameWithoutExtension(symbol.getContainingFile().getName());
    SwiftResolveService swiftResolveService = SwiftResolveService.getInstance(getMyProject());
    final SwiftGlobalSymbols symbols = swiftResolveService.getGlobalSymbolsForModule(getMyConfiguration(), moduleName);
    // Processing returns false when the processor stops early, which counts as a hit; only then is
    // the framework added to the used set.
    if (!symbols.process(processor, new SwiftGlobalSymbols.ProcessingContext())) {
      getMyUsedFrameworks().add(frameworkName);
      return true;
    }
    return false;
  }
}
