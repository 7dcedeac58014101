// Stand-in for the Swift language engine's SwiftModuleManager: the Swift modules of a project's resolve configurations; no Swift engine runs here, so no configuration has a product module computed.
package com.jetbrains.swift.codeinsight.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftModuleManager {
  private static final Key<SwiftModuleManager> KEY = Key.create("SwiftModuleManager");

  /** The project's registered module manager, else a plain one kept on the project. */
  public static @NotNull SwiftModuleManager getInstance(@NotNull Project project) {
    SwiftModuleManager registered = project.getService(SwiftModuleManager.class);
    if (registered != null) return registered;
    synchronized (KEY) {
      SwiftModuleManager manager = project.getUserData(KEY);
      if (manager == null) project.putUserData(KEY, manager = new SwiftModuleManager());
      return manager;
    }
  }

  /** The name of the Swift module the configuration's target builds; the engine computes it, here there is none. */
  public @Nullable String getProductModuleName(@NotNull OCResolveConfiguration configuration) {
    return null;
  }

  /** The module of the sources the configuration's target compiles, from the first registered provider available for it. */
  public @Nullable SwiftModule getSourceModule(@NotNull OCResolveConfiguration configuration) {
    for (SwiftSourceModuleProvider provider : SwiftSourceModuleProvider.EP_NAME.getExtensionList()) {
      if (provider.isAvailable(configuration)) return provider.createModule(configuration);
    }
    return null;
  }

  /** Which module of the name the configuration means; the SDK and target triple come from the engine, none here. */
  public @NotNull com.jetbrains.swift.codeinsight.resolve.module.ModuleInfo createModuleInfo(@NotNull OCResolveConfiguration configuration, @NotNull String moduleName) {
    return new com.jetbrains.swift.codeinsight.resolve.module.ModuleInfo(moduleName, null, null, null, null);
  }

  /** The module of the name in the configuration: the configuration's source module when it has the name; the engine reads library modules, none here. */
  public @Nullable SwiftModule getModule(@NotNull OCResolveConfiguration configuration, @NotNull String moduleName, boolean forceModuleReadingIfUnknown) {
    SwiftModule source = getSourceModule(configuration);
    return source != null && source.getName().equals(moduleName) ? source : null;
  }
}
