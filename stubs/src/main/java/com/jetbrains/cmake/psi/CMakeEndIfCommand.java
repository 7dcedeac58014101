// Stand-in for the CMake language engine's CMakeEndIfCommand: the command closing a block.
package com.jetbrains.cmake.psi;

public interface CMakeEndIfCommand extends CMakeCommand {
}
