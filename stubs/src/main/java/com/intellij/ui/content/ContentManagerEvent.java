// Stand-in for the host platform's ContentManagerEvent: which tab of a tool window changed.
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

public class ContentManagerEvent {
  private final Object mySource;
  private final Content myContent;

  public ContentManagerEvent(@NotNull Object source, @NotNull Content content) {
    mySource = source;
    myContent = content;
  }

  public @NotNull Object getSource() {
    return mySource;
  }

  public @NotNull Content getContent() {
    return myContent;
  }
}
