// Stand-in for the C/C++ language engine's OCCompilerKind: a kind of compiler (GCC, Clang, MSVC, ...) settings are written for.
package com.jetbrains.cidr.lang.workspace.compiler;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public interface OCCompilerKind extends Serializable {
  @NotNull String getId();

  /** The Microsoft Visual C++ compiler kind. */
  OCCompilerKind MSVC = (OCCompilerKind & Serializable)() -> "MSVC";

  /** The switch builder writing this kind's switch syntax; the engine knows none here. */
  default @org.jetbrains.annotations.Nullable CompilerSpecificSwitchBuilder getSwitchBuilder(@NotNull com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder cidrSwitchBuilder) {
    return null;
  }
}
