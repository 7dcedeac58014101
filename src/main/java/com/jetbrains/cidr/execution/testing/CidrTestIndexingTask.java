package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.project.Project;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's test indexing as one task shared by the frameworks' updaters: whether it is
 * suspended, whether it is shown, and what each framework is indexing now.
 */
public class CidrTestIndexingTask {
  private final Project myProject;
  private final List<CidrTestListUpdater> myUpdaters = new CopyOnWriteArrayList<>();
  private final Map<String, String> myTextInfo = new LinkedHashMap<>();
  private volatile boolean mySuspended;
  private volatile boolean myVisible;

  public CidrTestIndexingTask(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static CidrTestIndexingTask getInstance(@NotNull Project project) {
    return project.getService(CidrTestIndexingTask.class);
  }

  public void subscribe(@NotNull CidrTestListUpdater updater) {
    myUpdaters.add(updater);
  }

  public void unsubscribe(@NotNull CidrTestListUpdater updater) {
    myUpdaters.remove(updater);
  }

  public boolean isSuspended() {
    return mySuspended;
  }

  public boolean isVisible() {
    return myVisible;
  }

  /**
   * Lifts a suspension; each updater then schedules a pass over the files still waiting.
   */
  public void resume() {
    mySuspended = false;
    for (CidrTestListUpdater updater : myUpdaters) {
      updater.scheduleBulkUpdate(new java.util.HashSet<>());
    }
  }

  public void showSuspendableTestIndexingTask() {
    myVisible = true;
  }

  /**
   * A finished pass forgets what was being indexed.
   */
  public void updateVisibilityStatus(boolean visible, boolean finished) {
    myVisible = visible;
    if (finished) {
      synchronized (myTextInfo) {
        myTextInfo.clear();
      }
    }
  }

  public void updateTextInfo(@NotNull String frameworkId, @Nullable String textInfo) {
    synchronized (myTextInfo) {
      if (textInfo == null) myTextInfo.remove(frameworkId);
      else myTextInfo.put(frameworkId, textInfo);
    }
  }
}
