// Stand-in for the host platform's StatusPanel: a line telling the state of a background step (in progress, done, failed).
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JLabel;

public class StatusPanel extends JLabel {
  /** Shows the text as a step in progress; the returned action ends it. */
  public @NotNull Action progress(@NotNull String text) {
    setText(text);
    return new Action();
  }

  public final class Action {
    public void done() {
      setText("");
    }

    public void failed(@Nullable String message) {
      setText(message == null ? "" : message);
    }
  }
}
