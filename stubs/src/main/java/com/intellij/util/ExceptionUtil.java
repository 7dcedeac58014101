// Stand-in for the host platform's ExceptionUtil: walking exception causes.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static @NotNull Throwable getRootCause(@NotNull Throwable e) {
    while (e.getCause() != null && e.getCause() != e) e = e.getCause();
    return e;
  }

  /** Whether the exception or any of its causes is of the given class. */
  public static boolean causedBy(@org.jetbrains.annotations.Nullable Throwable e, @NotNull Class<?> klass) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (klass.isInstance(t)) return true;
    }
    return false;
  }

  public static @org.jetbrains.annotations.NotNull String currentStackTrace() {
    java.io.StringWriter writer = new java.io.StringWriter();
    new Throwable().printStackTrace(new java.io.PrintWriter(writer));
    return writer.toString();
  }

  /** Throws the given throwable as it is, checked or not. */
  public static void rethrow(@NotNull Throwable throwable) {
    ExceptionUtil.<RuntimeException>throwAs(throwable);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwAs(Throwable throwable) throws T {
    throw (T)throwable;
  }

  public static <T> T findCause(@org.jetbrains.annotations.Nullable Throwable e, @NotNull Class<T> klass) {
    while (e != null && !klass.isInstance(e)) {
      e = e.getCause();
    }
    return klass.cast(e);
  }

  /** The message of the exception, or of the first cause that has one. */
  public static @org.jetbrains.annotations.Nullable String getMessage(@NotNull Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t.getMessage() != null) return t.getMessage();
    }
    return null;
  }

  /** The stack trace of the throwable as printed. */
  public static @NotNull String getThrowableText(@NotNull Throwable throwable) {
    java.io.StringWriter writer = new java.io.StringWriter();
    throwable.printStackTrace(new java.io.PrintWriter(writer));
    return writer.toString();
  }
}
