// Stand-in for the CMake language engine's CMakeWhileCommandCallName: the while keyword of a loop.
package com.jetbrains.cmake.psi;

public interface CMakeWhileCommandCallName extends CMakeElement {
}
