// Stand-in for the terminal plug-in's TerminalView: a project's terminal tabs (no tool window here).
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TerminalView {
  private static final Map<Project, TerminalView> ourInstances = new WeakHashMap<>();
  private final List<TerminalTabState> mySessions = new ArrayList<>();

  public static synchronized @NotNull TerminalView getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new TerminalView());
  }

  /** Opens a tab for the runner's session, kept with its state. */
  public void createNewSession(@NotNull Object runner, @NotNull TerminalTabState tabState) {
    mySessions.add(tabState);
  }
}
