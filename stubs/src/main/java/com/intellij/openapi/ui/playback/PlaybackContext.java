// Stand-in for the host platform's PlaybackContext: what a scripted playback command runs in.
package com.intellij.openapi.ui.playback;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class PlaybackContext {
  private final Project myProject;

  public PlaybackContext(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
