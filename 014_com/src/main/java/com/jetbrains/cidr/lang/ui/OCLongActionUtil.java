/*
 * Runs potentially long computations so that they cannot freeze the UI thread. On the dispatch
 * thread with no current progress indicator, execWithTimeoutProgressInDispatch runs the action
 * under a WatchDogIndicator. Once the configured timeout passes, that indicator either cancels the
 * action or opens a cancellable modal progress, checking only when the action polls isCanceled.
 * runReadActionInBackgroundAndWait instead moves a read action to a pooled thread and blocks the
 * caller for at most a given time. The static ourAutoCancelLongAction flag is shared by every
 * watchdog and chooses between cancelling and showing the dialog.
 */
package com.jetbrains.cidr.lang.ui;

import com.intellij.CommonBundle;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.StandardProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.progress.util.PingProgress;
import com.intellij.openapi.progress.util.PotemkinProgress;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.OCLog;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCLongActionUtil {
  public static final String TIMEOUT_PROPERTY = "cidr.resolve.in.ui.timeout";

  public static final int DEFAULT_TIMEOUT = 1000 * 5; // 5 seconds

  /**
   * When true, a watchdog cancels its action at the timeout instead of showing a progress dialog;
   * read at that moment, so changing it affects watchdogs already running.
   */
  public static boolean ourAutoCancelLongAction = false;
  public static void setAutoCancelLongAction(boolean b) {ourAutoCancelLongAction = b;}

  /**
   * Reads the timeout from a system property, falling back to DEFAULT_TIMEOUT when it is unset or
   * not an integer; for example a value of "abc" fails parseInt and yields 5000.
   */
  private static int getTimeoutInMs(@NotNull String timeoutPropertyName) {
    try {
      return Integer.parseInt(System.getProperty(timeoutPropertyName, String.valueOf(DEFAULT_TIMEOUT)));
    }
    catch (Throwable ignored) {}
    return DEFAULT_TIMEOUT;
  }

  /**
   * Runs the action. On the dispatch thread without a current progress indicator, the action is guarded by a
   * {@link WatchDogIndicator} which, once the timeout is exceeded, either cancels it or shows a cancellable progress.
   */
  @Nullable
  public static <T> T execWithTimeoutProgressInDispatch(@NotNull String descriptorIdForIndicator,
                                                        @NotNull String timeoutPropertyName,
                                                        @Nullable Project project,
                                                        Computable<T> longAction) {
    Application application = ApplicationManager.getApplication();
    if (application.isDispatchThread()) {
      // Null means either an indicator is already active, whose cancellation then governs the
      // action, or no watchdog is wanted.
      ProgressIndicator progress = installTimeoutIndicatorIfNeed(descriptorIdForIndicator, timeoutPropertyName, project);
      if (progress != null) {
        try {
          return ProgressManager.getInstance().runProcess(longAction, progress);
        } catch (ProcessCanceledException pie) {
          // Logs only when the watchdog itself is cancelled, so cancellations from elsewhere are
          // rethrown without a warning; the exception always propagates to the caller.
          if (progress.isCanceled()) {
            OCLog.LOG.warn(descriptorIdForIndicator, new Throwable(pie));
          }
          throw pie;
        }
      }
    }
    // Off the dispatch thread, or under an existing indicator, the action runs directly with no
    // timeout.
    return longAction.compute();
  }

  /**
   * Progress indicator which, after a certain timeout, either cancels the action or shows a cancellable modal progress.
   */
  @SuppressWarnings("MagicConstant")
  static class WatchDogIndicator extends AbstractProgressIndicatorExBase implements PingProgress, StandardProgressIndicator {
    private final long myStartTimeMs;
    private final long myTimeOutMs;
    private final Project myProject;
    private final String myDescriptorIdForIndicator;
    private PotemkinProgress myProgress;
    /**
     * Set on the first isCanceled call after the timeout, so the cancel or dialog step happens at
     * most once per indicator.
     */
    private boolean myTriggered;

    WatchDogIndicator(long timeOutMs,
                      @Nullable Project project,
                      @NotNull String descriptorIdForIndicator) {
      myTimeOutMs = timeOutMs;
      myDescriptorIdForIndicator = descriptorIdForIndicator;
      myStartTimeMs = System.currentTimeMillis();
      myProject = project;
      myTriggered = false;
      setIndeterminate(true);
    }

    @Override
    public final boolean isCanceled() {
      // The timeout is checked only when the running action polls isCanceled; with a 5000 ms
      // timeout, a poll 4999 ms after construction does nothing, and one at 5000 ms triggers.
      if (!myTriggered && System.currentTimeMillis() - myStartTimeMs >= myTimeOutMs) {
        myTriggered = true;
        if (ourAutoCancelLongAction) {
          cancel();
        }
        else if (myProgress == null && ApplicationManager.getApplication().isDispatchThread()
                 && !ApplicationManager.getApplication().isHeadlessEnvironment()) {
          if (!ApplicationManager.getApplication().isUnitTestMode()) {
            // The bundle message is split on newlines: the first line is the dialog title, the
            // optional second and third become the main and secondary text.
            List<String> titles = StringUtil.split(OCBundle.message(myDescriptorIdForIndicator), "\n");
            if (titles.size() > 1)
              setText(titles.get(1));
            if (titles.size() > 2)
              setText2(titles.get(2));
            myProgress = new PotemkinProgress(titles.get(0), myProject, null, CommonBundle.getCancelButtonText());
            myProgress.start();
            // Registers the dialog as a state delegate, so this indicator's state is forwarded to
            // it.
            addStateDelegate(myProgress);
          }
        }
      }

      // The answer comes from the base indicator, which reflects a cancel() made above or a
      // cancellation from the dialog.
      return super.isCanceled();
    }

    /**
     * Does nothing until the dialog exists; afterwards each ping lets the dialog handle its own
     * interaction while the action keeps the dispatch thread.
     */
    public void interact() {
      if (myProgress != null) {
        myProgress.interact();
      }
    }
  }

  @Nullable
  private static ProgressIndicator installTimeoutIndicatorIfNeed(@NotNull String descriptorIdForIndicator,
                                                                 @NotNull String timeoutPropertyName,
                                                                 @Nullable Project project) {
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    // Returning null here leaves an existing indicator in charge instead of nesting a watchdog
    // inside it.
    if (indicator != null) return null;

    return new WatchDogIndicator(getTimeoutInMs(timeoutPropertyName), project, descriptorIdForIndicator);
  }

  /**
   * Semantics:
   * <ul>
   *   <li> must be called on the dispatch thread, outside of a write action </li>
   *   <li> the read action is cancelled if it takes more than maxTimeoutMs, to prevent "freeze" </li>
   * </ul>
   */
  @Nullable("null if the timeout is exceeded")
  public static <T> T runReadActionInBackgroundAndWait(Computable<T> computable, long maxTimeoutMs) {
    Application application = ApplicationManager.getApplication();
    if (!application.isDispatchThread()) {
      throw new UnsupportedOperationException("This method is not needed in background thread (let your caller cancel you instead)");
    }
    // A read action started from the pooled thread would wait for the write lock held here while
    // this thread waits on the semaphore.
    if (application.isWriteAccessAllowed()) {
      throw new UnsupportedOperationException("This method can't be run in write action (it'll deadlock waiting for read action in " +
                                              "spawned thread)");
    }

    final Ref<T> result = Ref.create();
    final Semaphore semaphore = new Semaphore(1);
    Runnable cancellableRunnable = () -> {
      result.set(application.runReadAction(computable));
      semaphore.up();
    };
    // A separate indicator lets this thread cancel the pooled computation, which stops at its next
    // cancellation check.
    ProgressIndicator indicator = new ProgressIndicatorBase();
    application.executeOnPooledThread(() -> {
      ProgressManager.getInstance().runProcess(cancellableRunnable, indicator);
    });
    try {
      // On timeout the cancelled computation never sets the result, so the null read below signals
      // the timeout.
      if (!semaphore.waitFor(maxTimeoutMs)) {
        indicator.cancel();
      }
    }
    catch (ProcessCanceledException ignored) { // ProcessCanceledException can get here
    }
    // Returns the computed value, or null if the wait ran out before the read action set it.
    return result.get();
  }
}
