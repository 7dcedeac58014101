/*
 * Static helpers that show an error dialog and open the embedded-development help topic; the
 * private constructor keeps the class from being instantiated.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.ui;

import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Dialogs and help shown by the embedded-development features. */
public final class EmbeddedMessages {
  public static final String HELP_TOPIC = "embedded.development";

  private EmbeddedMessages() {
  }

  public static void showErrorMessage(@Nullable Project project, @NotNull String title, @NotNull String message) {
    // Messages.showErrorDialog takes the message before the title, so the two arguments are
    // swapped here.
    Messages.showErrorDialog(project, message, title);
  }

  public static void openHelp() {
    HelpManager.getInstance().invokeHelp(HELP_TOPIC);
  }
}
