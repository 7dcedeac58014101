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

  public @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return build(commandLine, new Parameters(capturedOutput, shortLived, coloredOutput, pty, elevated, false, runDebugEnvSetup, progressIndicator));
  }

  protected boolean myCapturedOutput;
  protected boolean myShortLived;
  protected boolean myColoredOutput;
  protected boolean myPty;
  protected @Nullable ProgressIndicator myIndicator;

  /** Builds the process handler for the parameters set on this builder; builders that start processes override this or build(commandLine). */
  protected @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine commandLine, @NotNull Parameters parameters) throws ExecutionException {
    throw new ExecutionException("This process builder cannot start " + commandLine.getCommandLineString());
  }

  /** What a process handler is built for. */
  public static final class Parameters {
    private final boolean capturedOutput;
    private final boolean shortLived;
    private final boolean colored;
    private final boolean pty;
    private final boolean elevated;
    private final boolean emulateTerminal;
    private final boolean setupRunDebugEnv;
    private final @Nullable ProgressIndicator progressIndicator;

    public Parameters(boolean capturedOutput, boolean shortLived, boolean colored, boolean pty, boolean elevated, boolean emulateTerminal,
                      boolean setupRunDebugEnv,
                      @Nullable ProgressIndicator progressIndicator) {
      this.capturedOutput = capturedOutput;
      this.shortLived = shortLived;
      this.colored = colored;
      this.pty = pty;
      this.elevated = elevated;
      this.emulateTerminal = emulateTerminal;
      this.setupRunDebugEnv = setupRunDebugEnv;
      this.progressIndicator = progressIndicator;
    }

    public boolean isCapturedOutput() {
      return capturedOutput;
    }

    public boolean isShortLived() {
      return shortLived;
    }

    public boolean isColored() {
      return colored;
    }

    public boolean isPty() {
      return pty;
    }

    public boolean isElevated() {
      return elevated;
    }

    public boolean isEmulateTerminal() {
      return emulateTerminal;
    }

    /** Whether the environment set up for running and debugging programs is applied. */
    public boolean getSetupRunDebugEnv() {
      return setupRunDebugEnv;
    }

    public @Nullable ProgressIndicator getProgressIndicator() {
      return progressIndicator;
    }
  }

  private boolean splitToLines = true;
  private boolean elevated;
  private boolean externalConsole;
  private boolean runDebugEnvSetup;

  /** Whether the output is passed on line by line (else in the pieces it is read in). */
  public @NotNull CidrProcessBuilder withSplitToLines(boolean splitToLines) {
    this.splitToLines = splitToLines;
    return this;
  }

  /** Whether the process runs with elevated rights. */
  public @NotNull CidrProcessBuilder withElevated(boolean elevated) {
    this.elevated = elevated;
    return this;
  }

  /** Whether the process runs in a console window of its own. */
  public @NotNull CidrProcessBuilder withExternalConsole(boolean externalConsole) {
    this.externalConsole = externalConsole;
    return this;
  }

  /** Whether the environment set up for running and debugging programs is applied. */
  public @NotNull CidrProcessBuilder withRunDebugEnvSetup(boolean runDebugEnvSetup) {
    this.runDebugEnvSetup = runDebugEnvSetup;
    return this;
  }

  public boolean isSplitToLines() {
    return splitToLines;
  }

  public boolean isElevated() {
    return elevated;
  }

  public boolean isExternalConsole() {
    return externalConsole;
  }

  public boolean isRunDebugEnvSetup() {
    return runDebugEnvSetup;
  }
}
