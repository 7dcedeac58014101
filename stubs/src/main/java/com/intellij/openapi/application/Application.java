// Stand-in for the host platform's Application.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(@NotNull Runnable runnable);

  void invokeAndWait(@NotNull Runnable runnable);

  boolean isDispatchThread();

  void assertIsDispatchThread();

  boolean isReadAccessAllowed();

  boolean isWriteAccessAllowed();

  /** Whether a write action of any thread is running. */
  boolean isWriteActionInProgress();

  void runReadAction(@NotNull Runnable action);

  <T> T runReadAction(@NotNull Computable<T> computation);

  <T, E extends Throwable> T runReadAction(@NotNull ThrowableComputable<T, E> computation) throws E;

  void runWriteAction(@NotNull Runnable action);

  <T> T runWriteAction(@NotNull Computable<T> computation);

  @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action);

  <T> @NotNull Future<T> executeOnPooledThread(@NotNull Callable<T> action);

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  boolean isInternal();

  boolean isCommandLine();

  default void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
    invokeLater(runnable);
  }

  void addApplicationListener(@NotNull ApplicationListener listener, @NotNull com.intellij.openapi.Disposable parent);

  default void assertWriteAccessAllowed() {
  }

  default void assertIsNonDispatchThread() {
    if (isDispatchThread()) throw new IllegalStateException("Access from the event dispatch thread is not allowed");
  }

  default void invokeLater(@NotNull Runnable runnable, @NotNull com.intellij.openapi.util.Condition<?> expired) {
    invokeLater(() -> {
      if (!expired.value(null)) runnable.run();
    });
  }

  default void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @NotNull com.intellij.openapi.util.Condition<?> expired) {
    invokeLater(runnable, expired);
  }

  default void assertReadAccessAllowed() {
  }

  /** Milliseconds since the last user activity; the stand-in has no user, so none has passed. */
  default long getIdleTime() {
    return 0;
  }

  /** Whether this is an early-access build; a stand-in is none. */
  default boolean isEAP() {
    return false;
  }

  /** Whether this is the thread write actions run on: the event thread here. */
  default boolean isWriteThread() {
    return isDispatchThread();
  }

  /** Runs the computation under the write lock and returns its result; what it throws is thrown on. */
  @SuppressWarnings("unchecked")
  default <T, E extends Throwable> T runWriteAction(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> computation) throws E {
    Object[] result = new Object[1];
    Throwable[] error = new Throwable[1];
    runWriteAction((Runnable)() -> {
      try {
        result[0] = computation.compute();
      }
      catch (Throwable t) {
        error[0] = t;
      }
    });
    if (error[0] != null) throw (E)error[0];
    return (T)result[0];
  }
}
