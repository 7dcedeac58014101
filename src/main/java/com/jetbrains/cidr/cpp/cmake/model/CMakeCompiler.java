/*
 * Pairs the compiler id that CMake reports with the compiler kind whose switches apply. create
 * works out the kind from the id once, and neither value changes afterwards, so the getters return
 * what was stored. The class is serializable.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/**
 * A compiler as CMake identifies it (CMAKE_&lt;LANG&gt;_COMPILER_ID), with the compiler kind whose switches it takes.
 */
public final class CMakeCompiler implements Serializable {
  private final @NotNull String myId;
  private final @NotNull OCCompilerKind myCompilerKind;

  private CMakeCompiler(@NotNull String id, @NotNull OCCompilerKind compilerKind) {
    myId = id;
    myCompilerKind = compilerKind;
  }

  /**
   * This is the only way to build an instance, so the stored kind always matches the id.
   */
  public static @NotNull CMakeCompiler create(@NotNull String id) {
    return new CMakeCompiler(id, toCompilerKind(id));
  }

  /**
   * Matching is exact and case-sensitive. "GNU" gives GCC, "Clang" and "AppleClang" both give
   * Clang, and any id not listed here, such as "gnu", gives the unknown kind.
   */
  private static @NotNull OCCompilerKind toCompilerKind(@NotNull String id) {
    switch (id) {
      case "GNU":
        return GCCCompilerKind.INSTANCE;
      case "Clang":
      case "AppleClang":
        return ClangCompilerKind.INSTANCE;
      case "clang-cl":
        return ClangClCompilerKind.INSTANCE;
      case "MSVC":
        return MSVCCompilerKind.INSTANCE;
      case "NVIDIA":
        return NVCCCompilerKind.INSTANCE;
      default:
        return UnknownCompilerKind.INSTANCE;
    }
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull OCCompilerKind getCompilerKind() {
    return myCompilerKind;
  }

  @Override
  public String toString() {
    return myId;
  }
}
