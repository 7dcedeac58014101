// Stand-in for the C/C++ language engine's OCCompilerKind: a kind of compiler (GCC, Clang, MSVC, ...) settings are written for.
package com.jetbrains.cidr.lang.workspace.compiler;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public interface OCCompilerKind extends Serializable {
  @NotNull OCCompilerId getId();

  /** The known compiler kinds; without the compiler engine only the unknown kind. */
  static OCCompilerKind[] values() {
    return new OCCompilerKind[]{UnknownCompilerKind.INSTANCE};
  }
}
