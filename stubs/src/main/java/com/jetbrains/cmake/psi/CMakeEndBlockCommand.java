// Stand-in for the CMake language engine's CMakeEndBlockCommand: the command closing a block.
package com.jetbrains.cmake.psi;

public interface CMakeEndBlockCommand extends CMakeCommand {
}
