// Stand-in for the host profiler's ProfilerToolWindowManager: the Profiler tool window of a project (no tabs without a frame),
// its profiler process tabs and the balloons shown over it, posted as notifications.
package com.intellij.profiler;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ProfilerToolWindowManager {
  private static final Key<ProfilerToolWindowManager> KEY = Key.create("ProfilerToolWindowManager");

  private final Project myProject;
  /** The profiler processes shown as tabs, in the order they were added. */
  private final List<ProfilerProcess<?>> myProcessTabs = new CopyOnWriteArrayList<>();

  private ProfilerToolWindowManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ProfilerToolWindowManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ProfilerToolWindowManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new ProfilerToolWindowManager(project);
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  public @NotNull List<ProfilerProcess<?>> getProcessTabs() {
    return myProcessTabs;
  }

  public void addProfilerProcessTab(@NotNull ProfilerProcess<?> process) {
    // This only records the process; the host also opens a Profiler tool window tab for it.
    myProcessTabs.add(process);
  }

  public @NotNull List<Content> getAllTabs() {
    return new ArrayList<>();
  }

  public void showWarningBalloon(@NotNull String text) {
    show(new Notification("Profiler", text, NotificationType.WARNING), null);
  }

  public void showBalloon(@NotNull String title, @NotNull String content, @NotNull NotificationType type,
                          @NotNull Consumer<Notification> customizer) {
    show(new Notification("Profiler", title, content, type), customizer);
  }

  public void showBalloon(@NotNull String text, @NotNull MessageType type, @NotNull Consumer<Notification> customizer) {
    NotificationType notificationType = type == MessageType.ERROR ? NotificationType.ERROR
                                        : type == MessageType.WARNING ? NotificationType.WARNING : NotificationType.INFORMATION;
    show(new Notification("Profiler", text, notificationType), customizer);
  }

  private void show(@NotNull Notification notification, Consumer<Notification> customizer) {
    if (customizer != null) customizer.accept(notification);
    notification.notify(myProject);
  }
}
