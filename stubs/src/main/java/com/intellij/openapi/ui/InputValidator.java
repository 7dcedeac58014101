// Stand-in for the host platform's InputValidator: checks text typed into an input dialog.
package com.intellij.openapi.ui;

public interface InputValidator {
  boolean checkInput(String inputString);

  boolean canClose(String inputString);
}
