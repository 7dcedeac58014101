// Stand-in for the CMake language engine's CMakeMacroCommandCallName: the name of a called user-defined macro.
package com.jetbrains.cmake.psi;

public interface CMakeMacroCommandCallName extends CMakeElement {
}
