package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts a command line on a host machine with the chosen options. This one starts it on the local
 * machine.
 */
public class CidrProcessBuilder {
  protected boolean myCapturedOutput;
  protected boolean myShortLived;
  protected boolean myColoredOutput;
  protected boolean myPty;
  protected @Nullable ProgressIndicator myIndicator;

  public @NotNull CidrProcessBuilder withCapturedOutput(boolean capturedOutput) {
    myCapturedOutput = capturedOutput;
    return this;
  }

  public @NotNull CidrProcessBuilder withShortLived(boolean shortLived) {
    myShortLived = shortLived;
    this.shortLived = shortLived;
    return this;
  }

  public @NotNull CidrProcessBuilder withColoredOutput(boolean coloredOutput) {
    myColoredOutput = coloredOutput;
    this.coloredOutput = coloredOutput;
    return this;
  }

  public @NotNull CidrProcessBuilder withPty(boolean pty) {
    myPty = pty;
    return this;
  }

  public @NotNull CidrProcessBuilder withProgressIndicator(@Nullable ProgressIndicator indicator) {
    myIndicator = indicator;
    return this;
  }

  public @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return new BaseProcessHandler<>(commandLine.createProcess(), commandLine.getCommandLineString());
  }
    this.pty = pty;
  }

  public @NotNull CidrProcessBuilder withProgressIndicator(@Nullable ProgressIndicator progressIndicator) {
    this.progressIndicator = progressIndicator;
  }

  public boolean isCapturedOutput() {
    return capturedOutput;
  }

  public boolean isShortLived() {
    return shortLived;
  }

  public boolean isColoredOutput() {
    return coloredOutput;
  }

  public boolean isPty() {
    return pty;
  }

  public @Nullable ProgressIndicator getProgressIndicator() {
    return progressIndicator;
  }

  public abstract @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine commandLine) throws ExecutionException;
}
