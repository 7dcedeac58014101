// Stand-in for the host platform's XDebugSessionListener: told when a debug session pauses, resumes or stops.
package com.intellij.xdebugger;

import java.util.EventListener;

public interface XDebugSessionListener extends EventListener {
  default void sessionPaused() {
  }

  default void sessionResumed() {
  }

  default void sessionStopped() {
  }

  default void stackFrameChanged() {
  }

  default void settingsChanged() {
  }
}
