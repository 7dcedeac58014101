/*
 * Restarts the ssh service once in each available WSL distribution, starting when a project opens
 * on Windows. Each restart runs on a pooled thread, and its Future is stored under the
 * distribution id. When it finishes, WSL_INIT_TOPIC is published, whether or not the restart
 * succeeded. Other code can then poll completion with isInitialized or block for a bounded time
 * with waitForInitialisation. Loading the class also logs the Windows version in the background.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.messages.Topic;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class WSLInitActivity implements StartupActivity.DumbAware {
  static {
    Application app = ApplicationManager.getApplication();
    if (SystemInfo.isWindows) {
      // Runs off the loading thread because the `ver` query may take up to three seconds.
      app.executeOnPooledThread(() -> {
        WSL.LOG.debug("Windows build: " + WSLCidrUtil.getWindowsBuildAndVersion());
      });
    }
  }

  /**
   * Timeout in milliseconds, read from a system property. It falls back to 5000 when the property
   * is absent or unparsable.
   */
  private static final int SSHD_INIT_TIMEOUT = StringUtil.parseInt(System.getProperty("clion.wsl.sshd.init.timeout"), 5000);
  /**
   * The shown code never removes entries, so each distribution id is restarted at most once per
   * process, even across several projects.
   */
  private static final ConcurrentMap<String, Future<Integer>> ourInitializationList = new ConcurrentHashMap<>();
  public static final Topic<WSLInitListener> WSL_INIT_TOPIC = Topic.create("WSL distribution changes", WSLInitListener.class);

  @Override
  public void runActivity(@NotNull Project project) {
    if (!SystemInfo.isWindows) return;
    for (WSLDistribution dist : WSLUtil.getAvailableDistributions()) {
      init(dist);
    }
  }

  private static void init(@NotNull WSLDistribution dist) {
    Application app = ApplicationManager.getApplication();
    // computeIfAbsent starts the restart only for an id that has no entry yet. Listeners are
    // notified even when tryInit returns -1.
    ourInitializationList.computeIfAbsent(dist.getId(), __ -> app.executeOnPooledThread(() -> {
      int exitCode = tryInit(dist);
      app.getMessageBus().syncPublisher(WSL_INIT_TOPIC).onInitialized(dist.getId());
      return exitCode;
    }));
  }

  static int tryInit(@NotNull WSLDistribution dist) {
    // -n: non-interactive, sudo never prompts for a password
    try {
      // A sudo that needs a password fails with a non-zero exit code rather than hanging, and that
      // code is returned as is.
      ProcessOutput output = dist.executeOnWsl(SSHD_INIT_TIMEOUT, "sudo", "-n", "service", "ssh", "--full-restart");
      int exitCode = output.getExitCode();
      WSL.LOG.info("WSL init [" + dist.getId() + "]: " + exitCode + "\n" + output.getStdout());
      return exitCode;
    }
    catch (ExecutionException e) {
      WSL.LOG.error("init [" + dist.getId() + "]: ", e);
    }
    return -1;
  }

  static boolean isInitialized(@NotNull WSLDistribution dist) {
    Future<Integer> result = ourInitializationList.get(dist.getId());
    // Reports completion only, so a failed restart also counts as initialized.
    return result != null && result.isDone();
  }

  public interface WSLInitListener {
    void onInitialized(@NotNull String id);
  }

  static void waitForInitialisation(@NotNull WSLDistribution dist) {
    Future<Integer> result = ourInitializationList.get(dist.getId());
    if (result != null) {
      try {
        // Waits at most SSHD_INIT_TIMEOUT. Failure, interruption or timeout is only logged, so the
        // caller always continues.
        result.get(SSHD_INIT_TIMEOUT, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException | java.util.concurrent.ExecutionException | TimeoutException e) {
        WSL.LOG.warn(e);
      }
    }
    else {
      // No entry means init has not run for this id, for example because no project has opened
      // yet.
      WSL.LOG.warn("WSL init list doesn't contain " + dist);
    }
  }
}
