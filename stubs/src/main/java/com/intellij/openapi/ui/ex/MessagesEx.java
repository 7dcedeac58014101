// Stand-in for the host platform's MessagesEx: messages shown later, on the event thread.
package com.intellij.openapi.ui.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessagesEx {
  private MessagesEx() {
  }

  public static @NotNull MessageInfo error(@Nullable Project project, @NotNull String message) {
    // The title here is always the English word "Error", while the platform takes its localized
    // error title.
    return new MessageInfo(project, message, "Error");
  }

  public static class MessageInfo {
    private final Project myProject;
    private final String myMessage;
    private final String myTitle;

    public MessageInfo(@Nullable Project project, @NotNull String message, @NotNull String title) {
      myProject = project;
      myMessage = message;
      myTitle = title;
    }

    public void showLater() {
      com.intellij.util.ui.UIUtil.invokeLaterIfNeeded(() -> Messages.showErrorDialog(myProject, myMessage, myTitle));
    }
  }
}
