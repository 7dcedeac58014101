// Stand-in for the C/C++ symbol-table building engine's OCBuildingActivityProgressIndicator: the progress of one initial building step, shown on the indicator it wraps.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuildingActivityProgressIndicator implements ProgressIndicator {
  private final ProgressIndicator myDelegate;
  private double myFrom = 0;
  private double myTo = 1;
  private double myFraction;
  private String myTimingName;
  private long myTimingStart;

  public OCBuildingActivityProgressIndicator(@NotNull ProgressIndicator delegate) {
    myDelegate = delegate;
  }

  /** Fractions set from now on fill the part [from, to] of the wrapped indicator. */
  public void setInterval(double from, double to) {
    myFrom = from;
    myTo = to;
  }

  public void startTiming(@NotNull String name) {
    myTimingName = name;
    myTimingStart = System.currentTimeMillis();
  }

  /** The time since startTiming, in milliseconds, printed with the name it was started with. */
  public void logTiming() {
    if (myTimingName == null) return;
    System.out.println(myTimingName + ": " + (System.currentTimeMillis() - myTimingStart) + " ms");
    myTimingName = null;
  }

  @Override public void setFraction(double fraction) {
    myFraction = fraction;
    myDelegate.setFraction(myFrom + (myTo - myFrom) * fraction);
  }

  @Override public double getFraction() { return myFraction; }
  @Override public void start() { myDelegate.start(); }
  @Override public void stop() { myDelegate.stop(); }
  @Override public boolean isRunning() { return myDelegate.isRunning(); }
  @Override public void cancel() { myDelegate.cancel(); }
  @Override public boolean isCanceled() { return myDelegate.isCanceled(); }
  @Override public void checkCanceled() throws ProcessCanceledException { myDelegate.checkCanceled(); }
  @Override public void setText(String text) { myDelegate.setText(text); }
  @Override public String getText() { return myDelegate.getText(); }
  @Override public void setIndeterminate(boolean indeterminate) { myDelegate.setIndeterminate(indeterminate); }
  @Override public boolean isIndeterminate() { return myDelegate.isIndeterminate(); }
  @Override public void setText2(@Nullable String text) { myDelegate.setText2(text); }
  @Override public String getText2() { return myDelegate.getText2(); }
}
