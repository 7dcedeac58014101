/*
 * Creates CLion CMake projects based on STM32CubeMX and adds a custom settings step to the
 * new-project wizard. The project location must be ASCII-only and contain no whitespace. Once the
 * module exists, generateProject checks whether the content root already has an .ioc file. If it
 * has none, a cancellable modal task runs generateIocFile. That method writes a temporary batch
 * script, runs STM32CubeMX quietly on it, notifies the CubeMX manager and refreshes the file
 * system to find the new .ioc file. The task then opens that file in an editor.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.facet.ui.ValidationResult;
import com.intellij.ide.util.projectWizard.AbstractNewProjectStep;
import com.intellij.ide.util.projectWizard.CustomStepProjectGenerator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.impl.welcomeScreen.AbstractActionWithPanel;
import com.intellij.platform.DirectoryProjectGenerator;
import com.intellij.util.io.IOUtil;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.CLionProjectGenerator;
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.EmbeddedMessages;

import icons.CLionEmbeddedIcons;

import java.io.File;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeSTM32CubeMXProjectGenerator<T> extends CLionProjectGenerator<T> implements CustomStepProjectGenerator<T> {
  private static final Logger LOG = Logger.getInstance(CMakeSTM32CubeMXProjectGenerator.class);
  public static final String EMBEDDED_PROJECTS_GROUP_NAME = "Embedded";

  @Override
  public @NotNull ValidationResult validate(@NotNull String baseDirPath) {
    // These checks run before the superclass checks, so a location such as "/home/my projects" is
    // rejected here for its space and gets this message.
    if (!IOUtil.isAscii(baseDirPath) ||
        StringUtil.containsWhitespaces(baseDirPath)) {
      return new ValidationResult("Stm32CubeMX and OpenOCD do not support intl characters or whitespaces in the Project Location.");
    }
    return super.validate(baseDirPath);
  }

  /** OK when STM32CubeMX is found (the location the embedded settings name, or a default one). */
  public static @NotNull ValidationResult validateStm32CubeMx() {
    return RunStm32CubeMXAction.findStm32CubeMX() != null
           ? ValidationResult.OK
           : new ValidationResult(EmbeddedBundle.message("stm32cubemx.is.not.found"));
  }

  @Override
  public @NotNull AbstractActionWithPanel createStep(@Nullable DirectoryProjectGenerator<T> projectGenerator,
                                                     @Nullable AbstractNewProjectStep.AbstractCallback<T> callback) {
    // The wizard shows this step in place of the default one and passes it both the generator and
    // the callback.
    return new CMakeSTM32CubeMXProjectSettingsStep<>(projectGenerator, callback);
  }

  @Override
  public @NotNull String getGroupName() {
    return EMBEDDED_PROJECTS_GROUP_NAME;
  }

  @Override
  public void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull T settings, @NotNull Module module) {
    // The content root comes from the module. requireNonNull throws if the lookup yields no
    // directory, and then no task is queued.
    VirtualFile contentRoot = Objects.requireNonNull(ConvertProjectAction.getRootDir(Stream.of(module)));
    // Generation happens only when no .ioc file is found, so an existing CubeMX configuration is
    // never overwritten.
    if (CubeMXManager.findIocFile(contentRoot, true) == null) {
      new Task.Modal(null, "Default STM32CubeMX Project Generation", true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          final VirtualFile iocFile = generateIocFile(indicator, contentRoot, project);

          if (iocFile != null) {
            OpenFileDescriptor descriptor = new OpenFileDescriptor(project, iocFile);
            // run executes under a progress indicator off the event thread, so opening the editor
            // is posted to the event thread.
            ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openEditor(descriptor, true));
          }
        }
      }.queue();
    }
  }

  @Nullable
  private static VirtualFile generateIocFile(@NotNull ProgressIndicator indicator, VirtualFile contentRoot, @NotNull Project project) {
    File tmp = null;
    indicator.setText("Writing temp script");
    try {
      // The temp file is set to be deleted on exit, and the finally block also deletes it right
      // away.
      tmp = FileUtil.createTempFile("stm32cube-init", ".txt", true);

      // This name is used both as the CubeMX project name and in the .ioc lookup at the end. The
      // script's project path is the root's parent, so the expected file is "<name>.ioc" inside
      // the content root.
      String contentRootName = contentRoot.getName();

      // STM32CubeMX batch script creating a default project next to the content root
      String content = String.format(
        "load STM32F030F4Px%n" +
        "project toolchain SW4STM32%n" +
        "project generateunderroot 1%n" +
        "project name %s%n" +
        "project path %s%n" +
        "project save project settings%n" +
        "exit%n",
        contentRootName, contentRoot.getParent().getPath());
      FileUtil.writeToFile(tmp, content);

      indicator.setText("Running STM32CubeMX");
      GeneralCommandLine commandLine = RunStm32CubeMXAction.createJavaCommandLine(null);
      // A null command line means STM32CubeMX could not be launched. The method returns null
      // without a message, and finally still removes the script.
      if (commandLine == null) return null;
      commandLine.withParameters("-q", tmp.getAbsolutePath());
      final CapturingProcessHandler handler = new CapturingProcessHandler(commandLine);
      final ProcessOutput output = handler.runProcessWithProgressIndicator(indicator);
      // A nonzero exit code is logged with both output streams attached but not shown to the user.
      // A cancelled run is not logged. In both cases the code still goes on to look for the .ioc
      // file.
      if (output.getExitCode() != 0 && !output.isCancelled()) {
        LOG.error("STM32CubeMX failed with code: " + output.getExitCode(),
                  new Attachment("stdout", output.getStdout()),
                  new Attachment("stderr", output.getStderr()));
      }

      // The manager is notified whatever the exit code was.
      CubeMXManager.getInstance(project).notifyPossibleCubeMXChanges();

      // The refresh is needed because an external process wrote the file. The result is null if no
      // such file exists.
      return VfsUtil.refreshAndFindChild(contentRoot, contentRootName + "." + "ioc");
    }
    catch (Throwable e) {
      // Any failure, such as an I/O error writing the script, becomes an error dialog, and the
      // method then returns null.
      String msg = "Can not generate project: " + e.getLocalizedMessage();
      EmbeddedMessages.showErrorMessage(project, "STM32CubeMX", msg);
    }
    finally {
      // tmp stays null only if createTempFile threw.
      if (tmp != null) {
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();
      }
    }
    return null;
  }

  @Override
  public @NotNull String getName() {
    return "STM32CubeMX";
  }

  @Override
  public @Nullable Icon getLogo() {
    return CLionEmbeddedIcons.STM32CubeMX;
  }
}
