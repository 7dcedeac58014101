// Stand-in for the CMake language engine's CMakeIfCommand: an if() block with its elseif/else/endif commands.
package com.jetbrains.cmake.psi;

public interface CMakeIfCommand extends CMakeCommand {
  @org.jetbrains.annotations.NotNull java.util.List<CMakeCommand> getCMakeCommandList();
}
