// Stand-in for the CMake language engine's generated CMakeVisitor: a visit method per CMake syntax tree element kind,
// each falling back to visitElement.
package com.jetbrains.cmake.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class CMakeVisitor extends PsiElementVisitor {
  public void visitCMakeLoopCommand(@NotNull CMakeLoopCommand o) {
    visitElement(o);
  }

  public void visitCMakeMacroCommandCall(@NotNull CMakeMacroCommandCall o) {
    visitElement(o);
  }

  public void visitCMakeMacroCommandCallName(@NotNull CMakeMacroCommandCallName o) {
    visitElement(o);
  }

  public void visitCMakeRoutine(@NotNull CMakeRoutine o) {
    visitElement(o);
  }

  public void visitCMakeWhileCommandCall(@NotNull CMakeWhileCommandCall o) {
    visitElement(o);
  }

  public void visitCMakeWhileCommandCallName(@NotNull CMakeWhileCommandCallName o) {
    visitElement(o);
  }
}
