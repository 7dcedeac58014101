// Stand-in for the host platform's CommitStepException: a wizard step that cannot be left.
package com.intellij.ide.wizard;

public class CommitStepException extends Exception {
  public CommitStepException(String message) {
    super(message);
  }
}
