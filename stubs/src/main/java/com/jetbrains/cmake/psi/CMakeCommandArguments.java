// Stand-in for the CMake language engine's CMakeCommandArguments: the parenthesized argument list of a command call.
package com.jetbrains.cmake.psi;

import java.util.List;

public interface CMakeCommandArguments extends CMakeElement {
  @org.jetbrains.annotations.NotNull List<CMakeArgument> getCMakeArgumentList();

  default @org.jetbrains.annotations.NotNull List<CMakeArgument> getArgumentList() {
    return getCMakeArgumentList();
  }
}
