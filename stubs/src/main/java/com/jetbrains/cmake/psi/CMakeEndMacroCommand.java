// Stand-in for the CMake language engine's CMakeEndMacroCommand: the command closing a block.
package com.jetbrains.cmake.psi;

public interface CMakeEndMacroCommand extends CMakeCommand {
}
