/*
 * Playback command that finishes once symbol tables and workspace models are loaded and the
 * project has left dumb mode. A pooled thread waits on this condition through
 * Waiter.checkCondition with a ten-hour limit. It then resolves the returned promise with whether
 * the condition was met, or fails the promise if interrupted.
 */
package com.jetbrains.cidr.lang.performance;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager;
import com.jetbrains.performancePlugin.commands.Waiter;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public class OCWaitForSymbolsCommand extends AbstractCommand {

  public static final String PREFIX = "%waitForSymbols";
  private static final Logger LOG = Logger.getInstance(OCWaitForSymbolsCommand.class);

  public OCWaitForSymbolsCommand(String text, int line) {
    super(text, line);
  }

  @Override
  protected Promise<Object> _execute(PlaybackContext context) {
    final AsyncPromise<Object> result = new AsyncPromise<>();

    // The blocking wait runs off the calling thread, so the promise is returned at once and
    // completed later.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      boolean areDumbTasksFinished;

      try {
        areDumbTasksFinished = Waiter.checkCondition(() -> areSymbolsReady(context.getProject())).await(10, TimeUnit.HOURS);
      }
      catch (InterruptedException e) {
        result.setError(e);
        LOG.debug(e);
        return;
      }

      // False here means the ten-hour wait ran out before the condition held.
      result.setResult(areDumbTasksFinished);
    });
    return result;
  }

  private static boolean areSymbolsReady(@NotNull Project project) {
    // All three checks must hold together, evaluated left to right with short-circuiting.
    return FileSymbolTablesCache.areSymbolsLoaded(project) && CidrWorkspaceManager.getInstance(project).getModelsLoaded() && !DumbService.isDumb(project);
  }
}
