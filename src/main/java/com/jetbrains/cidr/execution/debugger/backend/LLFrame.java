/*
 * Immutable snapshot of one stack frame: its index in the stack, function, source file and line,
 * checksum, program counter, language, module and optimized and inlined flags. Getters return
 * stored values, except that the function name falls back to a placeholder and the debug-info
 * check combines file and line. Equality uses only index, function, file, line, program counter
 * and the inlined flag, so frames differing only in checksum, language, module or optimized flag
 * count as equal.
 */
package com.jetbrains.cidr.execution.debugger.backend;

import com.jetbrains.cidr.execution.debugger.memory.Address;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A stack frame of a debuggee thread as the debugger driver reports it. Lines are 0-based, -1 when unknown.
 */
public class LLFrame {
  private final int myIndex;
  private final @Nullable String myFunction;
  private final @Nullable String myFile;
  private final @Nullable DebuggerSourceFileHash myHash;
  private final int myLine;
  private final @NotNull Address myProgramCounter;
  private final @Nullable DebuggerDriver.DebuggerLanguage myLanguage;
  private final boolean myOptimized;
  private final boolean myInlined;
  private final @Nullable String myModule;

  public LLFrame(int index,
                 @Nullable String function,
                 @Nullable String file,
                 @Nullable DebuggerSourceFileHash hash,
                 int line,
                 @NotNull Address programCounter,
                 @Nullable DebuggerDriver.DebuggerLanguage language,
                 boolean optimized,
                 boolean inlined,
                 @Nullable String module) {
    myIndex = index;
    myFunction = function;
    myFile = file;
    myHash = hash;
    myLine = line;
    myProgramCounter = programCounter;
    myLanguage = language;
    myOptimized = optimized;
    myInlined = inlined;
    myModule = module;
  }

  public int getIndex() {
    return myIndex;
  }

  /**
   * The function name, or "??" when the debugger knows none.
   */
  public @NotNull String getFunction() {
    return myFunction != null ? myFunction : "??";
  }

  public boolean hasSymbolInfo() {
    // True only when the driver gave a function name; getFunction hides this difference behind its
    // placeholder.
    return myFunction != null;
  }

  public @Nullable String getFile() {
    return myFile;
  }

  public @Nullable DebuggerSourceFileHash getHash() {
    return myHash;
  }

  public int getLine() {
    return myLine;
  }

  public boolean hasDebugInfo() {
    // Needs both a file and a known line, so a file with line -1 does not count.
    return myFile != null && myLine >= 0;
  }

  public @NotNull Address getProgramCounter() {
    return myProgramCounter;
  }

  public @Nullable DebuggerDriver.DebuggerLanguage getLanguage() {
    return myLanguage;
  }

  public boolean isOptimized() {
    return myOptimized;
  }

  public boolean getInlined() {
    return myInlined;
  }

  public @Nullable String getModule() {
    return myModule;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so an instance of a subclass never equals a plain frame.
    if (o == null || getClass() != o.getClass()) return false;
    LLFrame frame = (LLFrame)o;
    return myIndex == frame.myIndex && myLine == frame.myLine && myInlined == frame.myInlined &&
           Objects.equals(myFunction, frame.myFunction) && Objects.equals(myFile, frame.myFile) &&
           myProgramCounter.equals(frame.myProgramCounter);
  }

  @Override
  public int hashCode() {
    // Leaves out the inlined flag that equals checks, which stays consistent because equal frames
    // still give equal hashes.
    return Objects.hash(myIndex, myFunction, myFile, myLine, myProgramCounter);
  }

  @Override
  public String toString() {
    return "#" + myIndex + " " + myProgramCounter + " in " + getFunction() + (myFile != null ? " at " + myFile + ":" + (myLine + 1) : "");
  }
}
