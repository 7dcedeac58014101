package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * A frame of a stopped thread in the debugger's frames list.
 */
public class CidrStackFrame extends XStackFrame {
  private final @NotNull CidrDebugProcess myProcess;
  private final @NotNull LLThread myThread;
  private final @NotNull LLFrame myFrame;

  public CidrStackFrame(@NotNull CidrDebugProcess process, @NotNull LLThread thread, @NotNull LLFrame frame) {
    myProcess = process;
    myThread = thread;
    myFrame = frame;
  }

  public @NotNull CidrDebugProcess getProcess() {
    return myProcess;
  }

  public @NotNull LLThread getThread() {
    return myThread;
  }

  public @NotNull LLFrame getFrame() {
    return myFrame;
  }

  @Override
  public @NotNull CidrEvaluator getEvaluator() {
    return new CidrEvaluator(this);
  }

  public int getFrameIndex() {
    return myFrame.getIndex();
  }

  @Override
  public Object getEqualityObject() {
    return Objects.hash(myThread.getId(), myFrame.getIndex(), myFrame.getProgramCounter());
  }

  @Override
  public String toString() {
    return myThread + " " + myFrame;
  }

  /**
   * Whether the source file the debugger names for this frame was found locally.
   */
  public boolean hasSourceFile() {
    String path = myFrame.getFile();
    return path != null && myProcess.getSourceFileLocator().locate(path, myFrame.getHash()) != null;
  }
}
