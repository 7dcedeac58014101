// Stand-in for the host platform's ProgressIndicator: the progress and cancellation of a task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  boolean isRunning();

  void cancel();

  boolean isCanceled();

  void setText(String text);

  void setFraction(double fraction);

  void checkCanceled();
}
