// Stand-in for the host platform's ApplicationEx: the application with its internal operations.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;
import org.jetbrains.annotations.NotNull;

public interface ApplicationEx extends Application {
  /** Runs [action] under the read lock if it can be taken at once; the stand-in's lock always can. */
  default boolean tryRunReadAction(@NotNull Runnable action) {
    runReadAction(action);
    return true;
  }

  /** Asks the host to shut down; the launcher ends the process once the running command returns, so nothing is done here. */
  default void exit(boolean force, boolean exitConfirmed) {
  }

  /** Restarts the application; there is nothing to restart here. */
  default void restart(boolean exitConfirmed) {
  }
}
