// Stand-in for the Ruby plugin's RubyRunnerExecutionContext: what a Ruby run is started with.
package org.jetbrains.plugins.ruby.ruby.run.context;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class RubyRunnerExecutionContext {
  private final List<String> myCommandLine;
  private Sdk mySdk;
  private int myTimeoutSec = -1;
  private boolean myInSameThread;
  private String myWorkingDirPath;

  private RubyRunnerExecutionContext(@NotNull List<String> commandLine) {
    myCommandLine = commandLine;
  }

  public static @NotNull RubyRunnerExecutionContext create(@NotNull List<String> commandLine) {
    return new RubyRunnerExecutionContext(commandLine);
  }

  public @NotNull RubyRunnerExecutionContext withSdk(@Nullable Sdk sdk) {
    mySdk = sdk;
    return this;
  }

  /** The run blocks the calling thread for at most that many seconds. */
  public @NotNull RubyRunnerExecutionContext inSameThread(int timeoutSec) {
    myInSameThread = true;
    myTimeoutSec = timeoutSec;
    return this;
  }

  public @NotNull RubyRunnerExecutionContext withWorkingDirPath(@Nullable String workingDirPath) {
    myWorkingDirPath = workingDirPath;
    return this;
  }

  public @NotNull List<String> getCommandLine() {
    return myCommandLine;
  }

  public @Nullable Sdk getSdk() {
    return mySdk;
  }

  public int getTimeoutSec() {
    return myTimeoutSec;
  }

  public boolean isInSameThread() {
    return myInSameThread;
  }

  public @Nullable String getWorkingDirPath() {
    return myWorkingDirPath;
  }
}
