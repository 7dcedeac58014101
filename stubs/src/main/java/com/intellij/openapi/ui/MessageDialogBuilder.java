// Stand-in for the host platform's MessageDialogBuilder: a yes/no question to the user; without a UI nobody answers yes.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class MessageDialogBuilder {
  private final String myTitle;
  private final String myMessage;

  private MessageDialogBuilder(@NotNull String title, @NotNull String message) {
    myTitle = title;
    myMessage = message;
  }

  public static @NotNull MessageDialogBuilder yesNo(@NotNull String title, @NotNull String message) {
    return new MessageDialogBuilder(title, message);
  }

  /** A question with yes, no and cancel answers. */
  public static @NotNull MessageDialogBuilder yesNoCancel(@NotNull String title, @NotNull String message) {
    return new MessageDialogBuilder(title, message);
  }

  /** Asks the yes/no/cancel question; nobody answers it here, so it is cancelled. */
  public int show(@Nullable Project project) {
    Messages.showMessageDialog(project, myMessage, myTitle, null);
    return Messages.CANCEL;
  }

  public @NotNull MessageDialogBuilder icon(@Nullable Icon icon) {
    return this;
  }

  public boolean ask(@Nullable Project project) {
    Messages.showMessageDialog(project, myMessage, myTitle, null);
    return false;
  }

  public @NotNull MessageDialogBuilder yesText(@NotNull String yesText) {
    return this;
  }

  public @NotNull MessageDialogBuilder noText(@NotNull String noText) {
    return this;
  }

  public boolean ask(@Nullable java.awt.Component parent) {
    return ask((Project)null);
  }

  public @NotNull MessageDialogBuilder doNotAsk(@Nullable com.intellij.openapi.ui.DialogWrapper.DoNotAskOption doNotAskOption) {
    return this;
  }

  /** Asks the question; nobody answers it here, so the answer is no. */
  public int show() {
    return ask((Project)null) ? Messages.YES : Messages.NO;
  }
}
