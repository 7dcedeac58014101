// Stand-in for the host platform's SyncViewManager: the project's Sync view, which shows the events of external project
// reloads; with no window here, each event's message is logged under its build id and kept as the text of its build.
package com.intellij.build;

import com.intellij.build.events.BuildEvent;
import com.intellij.build.events.MessageEvent;
import com.intellij.build.events.impl.FailureResultImpl;
import com.intellij.build.events.impl.FinishBuildEventImpl;
import com.intellij.build.events.impl.OutputBuildEventImpl;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Service(Service.Level.PROJECT)
public final class SyncViewManager {
  private static final Logger LOG = Logger.getInstance(SyncViewManager.class);

  private final Map<Object, StringBuffer> myBuilds = Collections.synchronizedMap(new LinkedHashMap<>());

  public void onEvent(@NotNull Object buildId, @NotNull BuildEvent event) {
    LOG.info("[" + buildId + "] " + event.getMessage().stripTrailing());
    StringBuffer text = myBuilds.computeIfAbsent(buildId, id -> new StringBuffer());
    if (event instanceof OutputBuildEventImpl) {
      // output under a child node is that node's console; the text is the build's own console
      if (event.getParentId() == null || event.getParentId().equals(buildId)) text.append(event.getMessage());
      return;
    }
    if (!text.isEmpty() && text.charAt(text.length() - 1) != '\n') text.append('\n');
    if (event instanceof MessageEvent message) text.append(message.getKind()).append(": ");
    text.append(event.getMessage().stripTrailing()).append('\n');
    if (event instanceof FinishBuildEventImpl finish && finish.getResult() instanceof FailureResultImpl failure && failure.getMessage() != null) {
      text.append(failure.getMessage().stripTrailing()).append('\n');
    }
  }

  /** The text of each build shown so far (its events' messages and its output), by build id, oldest first. */
  public @NotNull Map<Object, String> getBuilds() {
    synchronized (myBuilds) {
      Map<Object, String> result = new LinkedHashMap<>();
      myBuilds.forEach((id, text) -> result.put(id, text.toString()));
      return result;
    }
  }
}
