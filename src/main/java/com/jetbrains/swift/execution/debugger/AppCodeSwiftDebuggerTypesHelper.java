/*
 * Finds a Swift class symbol by module and class name for the debugger, resolved from a PSI
 * element's place. With AppCode run parameters it searches only the resolve configuration of the
 * run's build configuration. Otherwise it scans each configuration that contains the element's
 * file, and returns the first match whose Xcode product module name equals the requested module.
 * It returns null when nothing matches.
 */
package com.jetbrains.swift.execution.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.execution.AppCodeRunParameters;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveUtil;
import com.jetbrains.swift.psi.types.SwiftPlace;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeSwiftDebuggerTypesHelper extends SwiftDebuggerTypesHelper {
  public AppCodeSwiftDebuggerTypesHelper(CidrDebugProcess process) {
    super(process);
  }

  @Nullable
  @Override
  protected SwiftTypeSymbol findSwiftClass(@NotNull PsiElement element, @NotNull String moduleName, @NotNull String className) {
    RunParameters parameters = myProcess.getRunParameters();
    SwiftPlace place = SwiftPlace.of(element);
    if (parameters instanceof AppCodeRunParameters) {
      OCResolveConfiguration configuration = ((AppCodeRunParameters)parameters).getBuildConfiguration().getResolveConfiguration();
      // A null resolve configuration here yields null at once; the per-file scan is not used as a
      // fallback.
      if (configuration != null) {
        return SwiftResolveUtil.findClass(className, moduleName, place, configuration);
      }
    }
    else {
      VirtualFile file = element.getContainingFile().getVirtualFile();
      for (OCResolveConfiguration configuration : OCWorkspace.getInstance(myProcess.getProject()).getConfigurationsForFile(file)) {
        XCBuildSettings buildSettings = XcodeMetaData.getBuildSettings(configuration);
        // Configurations without Xcode build settings, or built for another module, are skipped.
        if (buildSettings != null && moduleName.equals(buildSettings.getProductModuleName())) {
          SwiftTypeSymbol symbol = SwiftResolveUtil.findClass(className, moduleName, place, configuration);
          if (symbol != null) return symbol;
        }
      }
    }
    return null;
  }
}
