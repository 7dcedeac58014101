// Stand-in for the host platform's ProgressIndicator: the progress and cancellation state of a job.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  boolean isRunning();

  void cancel();

  boolean isCanceled();

  void checkCanceled() throws ProcessCanceledException;

  void setText(String text);

  String getText();

  void setFraction(double fraction);

  double getFraction();

  void setIndeterminate(boolean indeterminate);

  boolean isIndeterminate();

  void setText2(String text);

  default String getText2() {
    return null;
  }
}
