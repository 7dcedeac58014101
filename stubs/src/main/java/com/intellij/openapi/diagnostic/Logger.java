// Stand-in for the host platform's Logger: writes to standard error through java.util.logging.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger delegate;

  protected Logger(@NotNull String category) {
    delegate = java.util.logging.Logger.getLogger(category);
  }

  public static @NotNull Logger getInstance(@NotNull String category) {
    return new Logger(category);
  }

  public static @NotNull Logger getInstance(@NotNull Class<?> cl) {
    return new Logger("#" + cl.getName());
  }

  public boolean isDebugEnabled() {
    return delegate.isLoggable(Level.FINE);
  }

  public boolean isTraceEnabled() {
    return delegate.isLoggable(Level.FINEST);
  }

  public void trace(@Nullable String message) {
    delegate.finest(message);
  }

  public void debug(@Nullable String message) {
    delegate.fine(message);
  }

  public void debug(@Nullable Throwable t) {
    delegate.log(Level.FINE, "", t);
  }

  public void debug(@Nullable String message, @Nullable Throwable t) {
    delegate.log(Level.FINE, message, t);
  }

  public void info(@Nullable String message) {
    delegate.info(message);
  }

  public void info(@Nullable Throwable t) {
    delegate.log(Level.INFO, "", t);
  }

  public void info(@Nullable String message, @Nullable Throwable t) {
    delegate.log(Level.INFO, message, t);
  }

  public void warn(@Nullable String message) {
    delegate.warning(message);
  }

  public void warn(@Nullable Throwable t) {
    delegate.log(Level.WARNING, "", t);
  }

  /** Logs a warning with the exception's text; the exception itself is attached only while debug logging is on. */
  public void warnWithDebug(@Nullable String message, @NotNull Throwable t) {
    if (isDebugEnabled()) warn(message, t);
    else warn(message + ": " + t);
  }

  public void warn(@Nullable String message, @Nullable Throwable t) {
    delegate.log(Level.WARNING, message, t);
  }

  public void error(@Nullable String message) {
    delegate.severe(message);
  }

  public void error(@Nullable Throwable t) {
    delegate.log(Level.SEVERE, "", t);
  }

  public void error(@Nullable String message, @Nullable Throwable t) {
    delegate.log(Level.SEVERE, message, t);
  }

  public void error(@Nullable String message, String @NotNull ... details) {
    delegate.severe(message + (details.length == 0 ? "" : " " + String.join("\n", details)));
  }

  public void error(@Nullable String message, @Nullable Throwable t, String @NotNull ... details) {
    delegate.log(Level.SEVERE, message + (details.length == 0 ? "" : " " + String.join("\n", details)), t);
  }

  public boolean assertTrue(boolean value, @Nullable Object message) {
    if (!value) error("Assertion failed: " + message);
    return value;
  }

  public boolean assertTrue(boolean value) {
    return assertTrue(value, "");
  }

  /** The message followed by the details, logged only when debug logging is on. */
  public void debug(@Nullable String message, Object @NotNull ... details) {
    if (!isDebugEnabled()) return;
    StringBuilder sb = new StringBuilder(String.valueOf(message));
    for (Object detail : details) sb.append(detail);
    debug(sb.toString());
  }

  /** Control-flow exceptions (cancellation) that must be rethrown rather than logged. */
  public static boolean shouldRethrow(@NotNull Throwable t) {
    // The platform rethrows any ControlFlowException as well; this stub checks only
    // ProcessCanceledException and CancellationException, so other ControlFlowException
    // implementations give false.
    return t instanceof com.intellij.openapi.progress.ProcessCanceledException || t instanceof java.util.concurrent.CancellationException;
  }

  public void trace(@Nullable Throwable t) {
    if (isTraceEnabled() && t != null) trace(t.toString());
  }

  public void error(@Nullable String message, @NotNull Attachment @NotNull ... attachments) {
    StringBuilder text = new StringBuilder(String.valueOf(message));
    for (Attachment attachment : attachments) text.append('\n').append(attachment.getPath()).append(": ").append(attachment.getDisplayText());
    delegate.severe(text.toString());
  }
}
