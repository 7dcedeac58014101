// Stand-in for the CMake language engine's CMakeCommandArguments: the parenthesized argument list of a command call.
package com.jetbrains.cmake.psi;

import java.util.List;

public interface CMakeCommandArguments extends CMakeElement {
  @org.jetbrains.annotations.NotNull List<CMakeArgument> getCMakeArgumentList();

  default @org.jetbrains.annotations.NotNull List<CMakeArgument> getArgumentList() {
    return getCMakeArgumentList();
  }

  /** The command the arguments belong to: the parent when it is a command call. */
  default @org.jetbrains.annotations.Nullable CMakeCommand getCommand() {
    return getParent() instanceof CMakeCommand command ? command : null;
  }

  default @org.jetbrains.annotations.Nullable CMakeArgument getFirstArgument() {
    List<CMakeArgument> arguments = getCMakeArgumentList();
    return arguments.isEmpty() ? null : arguments.get(0);
  }

  default boolean isFunctionDeclarationParameters() {
    return getParent() instanceof CMakeFunctionCommand;
  }

  default boolean isEndFunctionParameters() {
    return getParent() instanceof CMakeEndFunctionCommand;
  }

  default boolean isMacroDeclarationParameters() {
    return getParent() instanceof CMakeMacroCommand;
  }

  default boolean isEndMacroParameters() {
    return getParent() instanceof CMakeEndMacroCommand;
  }
}
