/*
 * At project open, checks whether the bundled clang-tidy binary offers checks not seen in the
 * previous run and, if so, shows a notification offering to review them. A cancellable background
 * task runs the binary twice, once with --version and once listing every check, each run limited
 * to 30 seconds. The parsed version, the plain check names and the clion-misra- checks are then
 * stored in ClangTidySettings for the next comparison. The notification appears only when a
 * previous version and previous checks are both stored, the version has not gone down, at least
 * one check is new, and the project has a Clang-Tidy inspection.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.VersionUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyInspectionDescriptionProvider;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidySettings;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.daemon.clang.tidy.InspectionChecksDialog;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangTidyUpdateStartupActivity implements StartupActivity.DumbAware {

  private static final Logger LOG = Logger.getInstance(ClangTidyUpdateStartupActivity.class);

  /**
   * 30 * 1000 ms, so each clang-tidy run may take up to 30 seconds.
   */
  private static final int TIMEOUT_IN_MS = 30 * 1000;

  @Override
  public void runActivity(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    File builtinClangTidyPath = CommonClangTidyUtil.getBuiltinClangTidyPath();
    // Without the bundled binary there is nothing to compare, so no task is started.
    if (!builtinClangTidyPath.exists()) {
      return;
    }

    // The true flag makes the task cancellable, and its indicator is passed to both process runs
    // so they can be interrupted.
    Task.Backgroundable task = new Task.Backgroundable(
      project, ClangdBundle.message("clang.tidy.check.for.update.task"), true
    ) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        ClangTidySettings settings = ClangTidySettings.getInstance();
        Version actualClangTidyVersion = getActualClangTidyVersion(indicator);
        // If the version cannot be read, nothing is stored, and the previous values stay for the
        // next comparison.
        if (actualClangTidyVersion == null) {
          return;
        }
        // A version that was never stored becomes an empty string before parsing; a null result
        // makes showNotificationOnUpdate skip the notification.
        Version previousClangTidyVersion = VersionUtil.parseVersion(
          StringUtil.notNullize(settings.getPreviousClangTidyVersion()), CommonClangTidyUtil.CLANG_TIDY_VERSION_PATTERN
        );
        Pair<Set<String>, Set<String>> tidyAndMisraChecks = getActualClangTidyChecks(indicator);
        if (tidyAndMisraChecks == null) {
          return;
        }
        Set<String> actualClangTidyChecks = tidyAndMisraChecks.first;
        Set<String> previousClangTidyChecks = settings.getPreviousClangTidyChecks();
        // The comparison must run before the setters below, because it needs the previously stored
        // version and checks.
        showNotificationOnUpdate(actualClangTidyVersion, previousClangTidyVersion, actualClangTidyChecks, previousClangTidyChecks, project);
        settings.setPreviousClangTidyVersion(actualClangTidyVersion.toString());
        settings.setPreviousClangTidyChecks(actualClangTidyChecks);
        // The MISRA checks are stored but play no part in the comparison.
        settings.setAvailableMisraChecks(tidyAndMisraChecks.second);
      }
    };
    ProgressManager.getInstance().run(task);
  }

  private static void showNotificationOnUpdate(
    @NotNull Version actualClangTidyVersion,
    @Nullable Version previousClangTidyVersion,
    @NotNull Set<String> actualClangTidyChecks,
    @Nullable Set<String> previousClangTidyChecks,
    @NotNull Project project
  ) {
    // On a first run nothing is stored yet, so the values are only recorded.
    if (previousClangTidyVersion == null || previousClangTidyChecks == null) {
      return;
    }
    // Only a downgrade stops here. Equal versions pass, and then only new checks decide.
    if (!isVersionUpdated(actualClangTidyVersion, previousClangTidyVersion)) {
      return;
    }
    // Works on a copy because the actual set is stored afterwards. For example, actual {a, b, c}
    // minus previous {a, b} leaves {c}, which gives one notification.
    Set<String> newChecks = new HashSet<>(actualClangTidyChecks);
    newChecks.removeAll(previousClangTidyChecks);
    if (newChecks.isEmpty()) {
      return;
    }
    // Without a Clang-Tidy inspection for the project there is nothing to review.
    if (CommonClangTidyUtil.getClangTidyInspection(null, project) == null) {
      return;
    }
    NotificationGroup notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Clang-Tidy Updated");
    Notification notification = notificationGroup.createNotification(
      ClangdBundle.message("clang.tidy.update.notification.title"), getNotificationMessage(newChecks), NotificationType.INFORMATION
    );
    notification.addAction(
      new DumbAwareAction(ClangdBundle.message("clang.tidy.update.review.new.checks.link")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          showInspectionChecksDialog(newChecks, project);
        }
      }
    );
    notification.notify(project);
  }

  private static void showInspectionChecksDialog(@NotNull Set<String> newChecks, @NotNull Project project) {
    // The inspection is looked up again when the action runs, not captured when the notification
    // is built.
    ClangTidyInspection inspection = CommonClangTidyUtil.getClangTidyInspection(null, project);
    LOG.assertTrue(inspection != null);
    InspectionChecksDialog dialog = new InspectionChecksDialog(
      newChecks, inspection.getClangTidyChecks(), ClangdBundle.message("clang.tidy.update.new.checks.dialog.title"),
      inspection, new ClangTidyInspectionDescriptionProvider(), project
    );
    dialog.showAndGet();
  }

  @NotNull
  @NlsContexts.NotificationContent
  private static String getNotificationMessage(@NotNull Collection<String> newChecks) {
    // The second argument is 1 for exactly one new check and 2 otherwise, which selects between
    // two forms of the message. For example, 3 new checks pass (3, 2).
    int howManyChecks = newChecks.size() == 1 ? 1 : 2;
    return ClangdBundle.message("clang.tidy.update.notification.message", newChecks.size(), howManyChecks);
  }

  private static boolean isVersionUpdated(@NotNull Version actualClangTidyVersion, @NotNull Version previousClangTidyVersion) {
    // True when previous <= actual. For example, a previous 17.0.1 and an actual 17.0.1 give
    // compareTo 0, which counts as updated.
    return previousClangTidyVersion.compareTo(actualClangTidyVersion) <= 0;
  }

  @Nullable
  private static Version getActualClangTidyVersion(@NotNull ProgressIndicator indicator) {
    try {
      GeneralCommandLine commandLine = new GeneralCommandLine(CommonClangTidyUtil.getBuiltinClangTidyPath().getPath(), "--version");
      CapturingProcessHandler handler = new CapturingProcessHandler(commandLine);
      ProcessOutput output = handler.runProcessWithProgressIndicator(indicator, TIMEOUT_IN_MS);
      // The trimmed stdout is matched against CLANG_TIDY_VERSION_PATTERN. Any exception is logged
      // and gives null, which ends the task.
      return VersionUtil.parseVersion(output.getStdout().trim(), CommonClangTidyUtil.CLANG_TIDY_VERSION_PATTERN);
    }
    catch (Exception e) {
      LOG.warn("Cannot get Clang-Tidy version", e);
      return null;
    }
  }

  @Nullable
  private static Pair<Set<String>, Set<String>> getActualClangTidyChecks(@NotNull ProgressIndicator indicator) {
    try {
      // --checks=* enables every check, so --list-checks prints all available checks rather than
      // only the default set.
      GeneralCommandLine commandLine = new GeneralCommandLine(
        CommonClangTidyUtil.getBuiltinClangTidyPath().getPath(), "--checks=*", "--list-checks"
      );
      CapturingProcessHandler handler = new CapturingProcessHandler(commandLine);
      ProcessOutput output = handler.runProcessWithProgressIndicator(indicator, TIMEOUT_IN_MS);
      // A cancelled, timed-out or failing run gives null, and the task then stores nothing.
      if (output.isCancelled() || output.isTimeout() || output.getExitCode() != 0) {
        LOG.warn("Cannot get Clang-Tidy checks, exit code: " + output.getExitCode());
        return null;
      }
      String[] outputLines = StringUtil.splitByLines(output.getStdout());
      Set<String> checks = new HashSet<>();
      Set<String> misraChecks = new HashSet<>();

      for (String line : outputLines) {
        String trimmedLine = line.trim();
        if (StringUtil.isEmpty(trimmedLine)) {
          continue;
        }
        // Lines starting with clion- are left out of the plain check set, ignoring case. Only
        // clion-misra- lines are kept, in the second set, and other clion- lines are dropped.
        if (StringUtil.startsWithIgnoreCase(trimmedLine, "clion-")) {
          if (StringUtil.startsWithIgnoreCase(trimmedLine, "clion-misra-")) {
            misraChecks.add(trimmedLine);
          }
          continue;
        }
        // Skips the header line of the listing; every other non-empty trimmed line is taken as a
        // check name.
        if (StringUtil.startsWithIgnoreCase(trimmedLine, "Enabled checks:")) {
          continue;
        }
        checks.add(trimmedLine);
      }
      return Pair.create(checks, misraChecks);
    }
    catch (Exception e) {
      LOG.warn("Cannot get Clang-Tidy checks", e);
      return null;
    }
  }
}
