package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.EmbeddedSettingsState;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.EmbeddedMessages;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Starts STM32CubeMX (a Java program) on an .ioc file. */
public final class RunStm32CubeMXAction {
  /** Where STM32CubeMX installs its launcher jar by default. */
  private static final String[] CANDIDATE_LOCATIONS = {
    "STM32CubeMX/STM32CubeMX",
    "STMicroelectronics/STM32Cube/STM32CubeMX/STM32CubeMX",
  };

  private RunStm32CubeMXAction() {
  }

  /**
   * The STM32CubeMX launcher: the file the embedded settings name, else one in the user's home or
   * /opt/st; null when it is not installed.
   */
  public static @Nullable File findStm32CubeMX() {
    EmbeddedSettingsState settings = EmbeddedSettingsState.getInstance();
    if (settings != null && settings.stm32CubeMXLocation != null && new File(settings.stm32CubeMXLocation).isFile()) {
      return new File(settings.stm32CubeMXLocation);
    }
    String home = System.getProperty("user.home");
    for (String base : new String[]{home, "/opt/st"}) {
      if (base == null) continue;
      for (String location : CANDIDATE_LOCATIONS) {
        File candidate = new File(base, location);
        if (candidate.isFile()) return candidate;
      }
    }
    return null;
  }

  /** A command line running STM32CubeMX with this JVM, opening the given file if any; null when it is not installed. */
  public static @Nullable GeneralCommandLine createJavaCommandLine(@Nullable String iocPath) {
    File cubeMX = findStm32CubeMX();
    if (cubeMX == null) return null;
    String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    GeneralCommandLine commandLine = new GeneralCommandLine(java, "-jar", cubeMX.getPath());
    commandLine.withWorkDirectory(cubeMX.getParentFile());
    if (iocPath != null) commandLine.withParameters(iocPath);
    return commandLine;
  }

  public static void openFile(@NotNull Project project, @NotNull VirtualFile file) {
    GeneralCommandLine commandLine = createJavaCommandLine(file.getPath());
    if (commandLine == null) {
      EmbeddedMessages.showErrorMessage(project, "STM32CubeMX", "STM32CubeMX is not found");
      return;
    }
    CubeMXManager manager = CubeMXManager.getInstance(project);
    try {
      Process process = commandLine.createProcess();
      manager.setUtilityRunning(true);
      process.onExit().thenRun(() -> {
        manager.setUtilityRunning(false);
        manager.notifyPossibleCubeMXChanges();
      });
    }
    catch (ExecutionException e) {
      EmbeddedMessages.showErrorMessage(project, "STM32CubeMX", "Can not start STM32CubeMX: " + e.getMessage());
    }
  }
}
