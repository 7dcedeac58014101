// Stand-in for the CMake language engine's CMakeEndFunctionCommand: the command closing a block.
package com.jetbrains.cmake.psi;

public interface CMakeEndFunctionCommand extends CMakeCommand {
}
