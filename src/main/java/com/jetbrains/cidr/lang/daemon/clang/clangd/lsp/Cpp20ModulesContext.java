package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import org.jetbrains.annotations.NotNull;

/**
 * The paths a compile command needs for C++20 modules: the C++20 module map, the cache of built
 * modules and the module map. Empty paths mean the command gets no module options.
 */
public final class Cpp20ModulesContext {
  @NotNull public final String cpp20ModuleMapPath;
  @NotNull public final String modulesCachePath;
  @NotNull public final String moduleMapPath;

  public Cpp20ModulesContext(@NotNull String cpp20ModuleMapPath, @NotNull String modulesCachePath, @NotNull String moduleMapPath) {
    this.cpp20ModuleMapPath = cpp20ModuleMapPath;
    this.modulesCachePath = modulesCachePath;
    this.moduleMapPath = moduleMapPath;
  }

  /**
   * The context's module paths while C++20 modules are on for it, else empty paths.
   */
  @NotNull
  public static Cpp20ModulesContext create(@NotNull ClangDaemonContext context) {
    if (!context.isCpp20ModulesEnabled()) return new Cpp20ModulesContext("", "", "");
    return new Cpp20ModulesContext(context.getCpp20ModuleMapPath(), context.getCpp20ModulesPath(), context.getModuleMapPath());
  }
}
