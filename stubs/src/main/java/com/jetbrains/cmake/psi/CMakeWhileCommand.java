// Stand-in for the CMake language engine's CMakeWhileCommand: a while() loop up to its endwhile().
package com.jetbrains.cmake.psi;

public interface CMakeWhileCommand extends CMakeCommand {
  @org.jetbrains.annotations.Nullable CMakeEndWhileCommand getCMakeEndWhileCommand();
}
