/*
 * Checks read and write access through a pluggable Checker, with a per-thread parsing flag that
 * relaxes the default checks. parsingScope sets the flag for the current thread while an action
 * runs and clears it afterwards, even if the action throws. While the flag is set, SimpleChecker
 * skips the platform's read and write access assertions. Subclasses call checkRead and checkWrite,
 * which pass to the checker given at construction, or to SimpleChecker by default.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class RWASupport {
  /**
   * Per-thread flag, false on each thread until parsingScope sets it.
   */
  private static final ThreadLocal<Boolean> ourIsParsing = ThreadLocal.withInitial(() -> false);

  public static <T> T parsingScope(ThrowableComputable<T, ? extends IOException> action) throws IOException {
    try {
      ourIsParsing.set(true);
      return action.compute();
    }
    finally {
      ourIsParsing.set(false);
    }
  }

  public static <T> void parsingScope(ThrowableRunnable<? extends IOException> action) throws IOException {
    try {
      ourIsParsing.set(true);
      action.run();
    }
    finally {
      ourIsParsing.set(false);
    }
  }

  public interface Checker {
    void checkRead();

    void checkWrite();
  }

  protected final @NotNull Checker myChecker;

  public RWASupport() {
    this(new SimpleChecker());
  }

  public RWASupport(@NotNull Checker checker) {
    myChecker = checker;
  }

  protected void checkRead() {
    myChecker.checkRead();
  }

  protected void checkWrite() {
    myChecker.checkWrite();
  }

  /**
   * Does no checks at all.
   */
  public static class NullChecker implements Checker {
    public void checkRead() {
    }

    public void checkWrite() {
    }
  }

  public static class SimpleChecker implements Checker {
    @Override
    public void checkRead() {
      // Read checks are also skipped in unit-test mode, but write checks below are not.
      if (!ourIsParsing.get() && !ApplicationManager.getApplication().isUnitTestMode()) {
        ThreadingAssertions.assertReadAccess();
      }
    }

    @Override
    public void checkWrite() {
      if (!ourIsParsing.get()) {
        ThreadingAssertions.assertWriteAccess();
      }
    }
  }
}
