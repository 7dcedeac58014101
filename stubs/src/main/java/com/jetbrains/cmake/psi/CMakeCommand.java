// Stand-in for the CMake language engine's CMakeCommand: a command call, name and arguments.
package com.jetbrains.cmake.psi;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface CMakeCommand extends CMakeElement {
  @Nullable CMakeCommandArguments getCMakeCommandArguments();

  default @Nullable List<CMakeArgument> getCMakeArgumentList() {
    CMakeCommandArguments arguments = getCMakeCommandArguments();
    return arguments == null ? null : arguments.getCMakeArgumentList();
  }

  default @Nullable CMakeArgument getFirstArgument() {
    List<CMakeArgument> arguments = getCMakeArgumentList();
    return arguments == null || arguments.isEmpty() ? null : arguments.get(0);
  }

  /** The called command's name as written; null when the call has no name. */
  default @Nullable String getName() {
    CMakeCommandName name = com.intellij.psi.util.PsiTreeUtil.getChildOfType(this, CMakeCommandName.class);
    return name == null ? null : name.getName();
  }

  default @Nullable CMakeCommandArguments getCommandArguments() {
    return getCMakeCommandArguments();
  }
}
