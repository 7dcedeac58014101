// Stand-in for the CMake language engine's CMakeEndForeachCommand: the command closing a block.
package com.jetbrains.cmake.psi;

public interface CMakeEndForeachCommand extends CMakeCommand {
}
