// Stand-in for the CMake language engine's CMakeCommand: a command call, name and arguments.
package com.jetbrains.cmake.psi;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface CMakeCommand extends CMakeElement {
  @Nullable CMakeCommandArguments getCMakeCommandArguments();

  default @Nullable List<CMakeArgument> getCMakeArgumentList() {
    CMakeCommandArguments arguments = getCMakeCommandArguments();
    return arguments == null ? null : arguments.getCMakeArgumentList();
  }

  default @Nullable CMakeArgument getFirstArgument() {
    List<CMakeArgument> arguments = getCMakeArgumentList();
    return arguments == null || arguments.isEmpty() ? null : arguments.get(0);
  }

  default @Nullable CMakeCommandArguments getCommandArguments() {
    return getCMakeCommandArguments();
  }
}
