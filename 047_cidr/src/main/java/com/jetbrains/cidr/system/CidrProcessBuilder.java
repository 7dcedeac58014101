package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects how a host machine should start a command line, then starts it with {@link #build}.
 */
public abstract class CidrProcessBuilder {
  private boolean capturedOutput;
  private boolean shortLived;
  private boolean coloredOutput;
  private boolean pty;
  private @Nullable ProgressIndicator progressIndicator;

  public @NotNull CidrProcessBuilder withCapturedOutput(boolean capturedOutput) {
    this.capturedOutput = capturedOutput;
    return this;
  }

  public @NotNull CidrProcessBuilder withShortLived(boolean shortLived) {
    this.shortLived = shortLived;
    return this;
  }

  public @NotNull CidrProcessBuilder withColoredOutput(boolean coloredOutput) {
    this.coloredOutput = coloredOutput;
    return this;
  }

  public @NotNull CidrProcessBuilder withPty(boolean pty) {
    this.pty = pty;
    return this;
  }

  public @NotNull CidrProcessBuilder withProgressIndicator(@Nullable ProgressIndicator progressIndicator) {
    this.progressIndicator = progressIndicator;
    return this;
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

  protected boolean myCapturedOutput;
  protected boolean myShortLived;
  protected boolean myColoredOutput;
  protected boolean myPty;
  protected @Nullable ProgressIndicator myIndicator;
}
