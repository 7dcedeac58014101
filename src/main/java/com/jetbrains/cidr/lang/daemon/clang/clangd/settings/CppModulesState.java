/*
 * Contract for a set of C++20 modules keyed by path: add, remove by path or directory, clear,
 * count and lookup. byPath lends the path-to-module map to a block and returns its result.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface CppModulesState {
  <T> T byPath(@NotNull Function<Map<String, Cpp20Module>, T> block);

  void addCppModule(@NotNull Cpp20Module module);

  void removeCppModuleByPath(@NotNull String path);

  void clearCppModules();

  int size();

  boolean isEmpty();

  void removeCppModulesInDir(@NotNull String path);

  boolean dirContainsCppModule(@NotNull String path);

  boolean hasCppModule(@NotNull String path);
}
