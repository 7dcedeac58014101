// Stand-in for the CMake language engine's CMakeEndWhileCommand: the command closing a block.
package com.jetbrains.cmake.psi;

public interface CMakeEndWhileCommand extends CMakeCommand {
}
