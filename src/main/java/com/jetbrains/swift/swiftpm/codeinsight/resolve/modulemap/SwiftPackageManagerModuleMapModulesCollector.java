/*
 * Looks up a named module in a module map file and wraps it as a Swift module for the given
 * resolve configuration, returning null when the map declares no module of that name.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.modulemap;

import com.jetbrains.cidr.lang.modulemap.ModuleMapModules;
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapRoot;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.swift.codeinsight.resolve.SwiftModule;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftPackageManagerModuleMapModulesCollector {

  protected ModuleMapModules myModuleMapModules;

  @Nullable
  public SwiftModule getModuleMapModule(@NotNull OCResolveConfiguration configuration,
                                        @NotNull String moduleName,
                                        @NotNull File moduleMap) {
    // The declared modules are parsed once and cached in the field, so later calls reuse them even
    // when a different configuration or module map file is passed.
    if (myModuleMapModules == null) {
      myModuleMapModules = ModuleMapUtil.getDeclaredModules(new ModuleMapRoot(configuration.getProject(), moduleMap), configuration);
    }

    final ModuleMapSymbol moduleSymbol = myModuleMapModules.getModule(moduleName);
    return moduleSymbol != null ? SwiftPackageManagerModuleMapLibraryModule.create(moduleSymbol, configuration) : null;
  }
}
