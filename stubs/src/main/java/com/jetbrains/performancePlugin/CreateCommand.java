// Stand-in for the performance-test plugin's CreateCommand: makes the command for one script line.
package com.jetbrains.performancePlugin;

import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import org.jetbrains.annotations.NotNull;

public interface CreateCommand {
  @NotNull AbstractCommand getCommand(@NotNull String text, int line);
}
