// Stand-in for the host platform's MoveCallback: told when a move refactoring has been done.
package com.intellij.refactoring.move;

public interface MoveCallback {
  void refactoringCompleted();
}
