// Stand-in for the host platform's BuildViewManager: the build tool window's view of a project's builds. No
// window here: each build progress keeps its title, output and messages as text, and how it ended.
package com.intellij.build;

import com.intellij.build.events.BuildEvent;
import com.intellij.build.events.MessageEvent;
import com.intellij.build.issue.BuildIssue;
import com.intellij.build.progress.BuildProgress;
import com.intellij.build.progress.BuildProgressDescriptor;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.PROJECT)
public final class BuildViewManager {
  private final List<TextBuildProgress> myBuilds = new CopyOnWriteArrayList<>();

  public static @NotNull BuildProgress<BuildProgressDescriptor> createBuildProgress(@NotNull Project project) {
    TextBuildProgress progress = new TextBuildProgress();
    project.getService(BuildViewManager.class).myBuilds.add(progress);
    return progress;
  }

  /** The builds shown so far, oldest first. */
  public @NotNull List<TextBuildProgress> getBuilds() {
    return myBuilds;
  }

  /** A build's progress as text: its title, output and messages, and its state. */
  public static final class TextBuildProgress implements BuildProgress<BuildProgressDescriptor> {
    private final StringBuffer myText = new StringBuffer();
    private volatile String myState = "created";

    public @NotNull String getText() {
      return myText.toString();
    }

    /** "started", "finished", "failed" or "cancelled". */
    public @NotNull String getState() {
      return myState;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> start(@NotNull BuildProgressDescriptor descriptor) {
      myState = "started";
      myText.append(descriptor.getTitle()).append('\n');
      return this;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> output(@NotNull String text, boolean stdOut) {
      myText.append(text);
      return this;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> message(@NotNull String title, @NotNull String message,
                                                                   @NotNull MessageEvent.Kind kind, @Nullable Navigatable navigatable) {
      myText.append(kind).append(": ").append(title).append(": ").append(message).append('\n');
      return this;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> buildIssue(@NotNull BuildIssue issue, @NotNull MessageEvent.Kind kind) {
      myText.append(kind).append(": ").append(issue.getTitle()).append('\n');
      return this;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> finish() {
      myState = "finished";
      return this;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> fail() {
      myState = "failed";
      return this;
    }

    @Override
    public @NotNull BuildProgress<BuildProgressDescriptor> cancel() {
      myState = "cancelled";
      return this;
    }
  }

  private final List<BuildEvent> myEvents = new CopyOnWriteArrayList<>();

  /** Records an event of the build with the given id; here the events are kept in order. */
  public void onEvent(@NotNull Object buildId, @NotNull BuildEvent event) {
    myEvents.add(event);
  }

  /** The events received so far, oldest first. */
  public @NotNull List<BuildEvent> getEvents() {
    return myEvents;
  }
}
