package com.intellij.clion.profiling.eventtrace.toolwindow;

import com.intellij.clion.profiling.eventtrace.parser.events.JSONTraceEventParser;
import com.intellij.clion.profiling.eventtrace.parser.panels.TraceEventPanel;
import com.intellij.execution.filters.Filter;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.tree.DefaultMutableTreeNode;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * The tabs of the Profiler tool window that show event traces: each tab holds one trace file, parsed by the parser
 * of the subclass and shown by its panel as a model of type {@code T}.
 */
public abstract class EventTraceToolWindowUi<T> {
  private static final Logger LOG = Logger.getInstance(EventTraceToolWindowUi.class);
  public static final String TOOL_WINDOW_ID = "Profiler";

  private final Project myProject;

  protected EventTraceToolWindowUi(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public abstract @NotNull EventId1<Long> getParsingFileDurationLogger();

  public abstract @NotNull EventId getParsingFailed();

  /** Makes the parser of one reload from the number of files it is to read. */
  public abstract @NotNull Function1<Integer, JSONTraceEventParser> getParser();

  public abstract @NotNull TraceEventPanel<T> getPanel();

  /**
   * Parses the trace at {@code path} and adds its view to the Profiler tool window as the tab {@code name}; {@code configure} sees
   * the tab before it is added; {@code pathFilter} finds the paths of the run's directory in text. Returns null when the file can't
   * be parsed.
   */
  public @Nullable Content addTab(@NotNull String name, @NotNull Path path, @NotNull JSONTraceEventParser parser,
                                  @NotNull Filter pathFilter, @NotNull Consumer<Content> configure) {
    long started = System.currentTimeMillis();
    DefaultMutableTreeNode root;
    try {
      root = parser.parse(path);
    }
    catch (Exception e) {
      LOG.warn("Cannot parse the trace " + path, e);
      getParsingFailed().log(myProject);
      return null;
    }
    getParsingFileDurationLogger().log(myProject, System.currentTimeMillis() - started);
    TraceEventPanel<T> panel = getPanel();
    Content content = ContentFactory.getInstance().createContent(panel.createComponent(panel.createModel(root)), name, false);
    configure.accept(content);
    ApplicationManager.getApplication().invokeLater(() -> {
      ToolWindow toolWindow = ToolWindowManager.getInstance(myProject).getToolWindow(TOOL_WINDOW_ID);
      if (toolWindow != null && !myProject.isDisposed()) toolWindow.getContentManager().addContent(content);
    });
    return content;
  }

  /** Where the trace of one profile is to be found, or why it is not. */
  public interface EventTraceFileContainer {
  }

  /**
   * A trace file that a run should have written: {@code tracePath} as the run was told, relative ones taken from the run's
   * {@code generatorDir}; {@code userObject} is what the subclass needs to find it (such as the environment it ran in).
   */
  public abstract static class SuccessfulEventTraceFileContainer implements EventTraceFileContainer {
    private final File myGeneratorDir;
    private final Path myTracePath;
    private @Nullable Object myUserObject;

    protected SuccessfulEventTraceFileContainer(@NotNull File generatorDir, @NotNull Path tracePath) {
      myGeneratorDir = generatorDir;
      myTracePath = tracePath;
    }

    public @NotNull File getGeneratorDir() {
      return myGeneratorDir;
    }

    public @NotNull Path getTracePath() {
      return myTracePath;
    }

    public @Nullable Object getUserObject() {
      return myUserObject;
    }

    public void setUserObject(@Nullable Object userObject) {
      myUserObject = userObject;
    }

    /** Where the file lies on the machine the run was on. */
    public abstract @NotNull Path getHostMachinePath();
  }
}
