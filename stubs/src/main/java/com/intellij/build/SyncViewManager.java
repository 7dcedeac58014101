// Stand-in for the host platform's SyncViewManager: the project's Sync view, which shows the events of external project
// reloads; with no window here, each event's message is logged under its build id.
package com.intellij.build;

import com.intellij.build.events.BuildEvent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class SyncViewManager {
  private static final Logger LOG = Logger.getInstance(SyncViewManager.class);

  public void onEvent(@NotNull Object buildId, @NotNull BuildEvent event) {
    LOG.info("[" + buildId + "] " + event.getMessage().stripTrailing());
  }
}
