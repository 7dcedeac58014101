// Stand-in for the CMake language engine's CMakeLoopCommand: a foreach() or while() loop up to its end command.
package com.jetbrains.cmake.psi;

public interface CMakeLoopCommand extends CMakeCommand {
}
