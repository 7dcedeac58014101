// Stand-in for the CMake language engine's CMakeBlockCommand: a block() up to its endblock().
package com.jetbrains.cmake.psi;

public interface CMakeBlockCommand extends CMakeCommand {
  @org.jetbrains.annotations.Nullable CMakeEndBlockCommand getCMakeEndBlockCommand();
}
