// Stand-in for the host platform's ProgressIndicator.
// Stand-in for the host platform's ProgressIndicator: the progress and cancellation of a task.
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

  void setText2(String text);

  double getFraction();

  void setFraction(double fraction);

  boolean isIndeterminate();

  void setIndeterminate(boolean indeterminate);

  void checkCanceled();





  String getText2();
}
