package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The connection to a debugger engine (gdb, lldb, ...). Each engine gives its own driver; this base keeps
 * what is common to them: the handler that receives the engine's events.
 */
public abstract class DebuggerDriver {
  private final @NotNull Handler myHandler;

  protected DebuggerDriver(@NotNull Handler handler) {
    myHandler = handler;
  }

  public @NotNull Handler getHandler() {
    return myHandler;
  }

  /**
   * Runs a command in the engine's own command language and returns what the engine printed.
   *
   * @param threadId the thread to run it for, -1 for the current one
   * @param frameIndex the frame to run it for, -1 for the current one
   */
  public abstract @NotNull String executeInterpreterCommand(long threadId, int frameIndex, @NotNull String command)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Whether the engine can move a thread's execution point to another line.
   */
  public boolean supportsJumpToLine() {
    return false;
  }

  /**
   * Moves the execution point of {@code thread} to the (0-based) {@code line} of the file at {@code path}.
   *
   * @param canLeaveFunction whether the line may lie outside the current function
   * @return where the thread stands then
   */
  public @NotNull StopPlace jumpToLine(@NotNull LLThread thread, @NotNull String path, int line, boolean canLeaveFunction)
    throws ExecutionException, DebuggerCommandException {
    throw new DebuggerCommandException("Jump to line is not supported by this debugger");
  }

  /**
   * Tells the engine that the source file it knows as {@code path} (with {@code hash}, when given) is the local file
   * {@code toPath}; mappings with a lower {@code index} are tried first.
   */
  public abstract void addForcedFileMapping(int index, @NotNull String path, @Nullable DebuggerSourceFileHash hash, @NotNull String toPath)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Tells the engine that source paths starting with {@code from} are found under {@code to}; mappings with a lower
   * {@code index} are tried first.
   */
  public abstract void addPathMapping(int index, @NotNull String from, @NotNull String to)
    throws ExecutionException, DebuggerCommandException;

  /**
   * Receives what happens in the debuggee.
   */
  public interface Handler {
    default void handleTargetStarted() { }

    default void handleRunning() { }

    default void handleInterrupted(@NotNull StopPlace place) { }

    default void handleTargetFinished() { }
  }

  /**
   * Where a thread stopped.
   */
  public static class StopPlace {
    public final @NotNull LLThread thread;
    public final @NotNull LLFrame frame;

    public StopPlace(@NotNull LLThread thread, @NotNull LLFrame frame) {
      this.thread = thread;
      this.frame = frame;
    }

    @Override
    public String toString() {
      return thread + " at " + frame;
    }
  }

  /**
   * The source languages a debugger reports for a frame.
   */
  public enum DebuggerLanguage {
    C, C_PLUS_PLUS, OBJC, OBJC_PLUS_PLUS, SWIFT, RUST, GO, D, ADA, FORTRAN, PASCAL, COBOL, MODULA, HASKELL, OCAML, OPENCL
  }
}
