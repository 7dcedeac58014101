// Stand-in for the host platform's ErrorLabel: a label that can show its text as an error.
package com.intellij.ui;

import javax.swing.JLabel;

public class ErrorLabel extends JLabel {
  private boolean error;

  public ErrorLabel() {
  }

  public ErrorLabel(String text) {
    super(text);
  }

  public boolean isError() {
    return error;
  }

  public void setError(boolean error) {
    this.error = error;
  }
}
