// Stand-in for the CMake language engine's CMakeCommandImpl: the syntax tree element of a command call.
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeCommandImpl extends CMakeElementBase implements CMakeCommand {
  public CMakeCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable CMakeCommandArguments getCMakeCommandArguments() {
    return PsiTreeUtil.getChildOfType(this, CMakeCommandArguments.class);
  }
}
