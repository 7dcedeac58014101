package com.jetbrains.cidr.execution.debugger;

import com.intellij.xdebugger.frame.XExecutionStack;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import org.jetbrains.annotations.NotNull;

/**
 * The stack of a stopped thread, as the frames view shows it.
 */
public class CidrExecutionStack extends XExecutionStack {
  private final @NotNull CidrDebugProcess myProcess;
  private final @NotNull LLThread myThread;
  private final @NotNull LLFrame myTopLLFrame;
  private volatile @NotNull CidrStackFrame myTopFrame;

  public CidrExecutionStack(@NotNull CidrDebugProcess process, @NotNull LLThread thread, @NotNull LLFrame topFrame) {
    this(process, thread, topFrame, null, null);
  }

  /**
   * A stack shown under {@code displayName} (the thread's name when null) with the icon.
   */
  public CidrExecutionStack(@NotNull CidrDebugProcess process, @NotNull LLThread thread, @NotNull LLFrame topFrame,
                            @org.jetbrains.annotations.Nullable String displayName, @org.jetbrains.annotations.Nullable javax.swing.Icon icon) {
    super(displayName != null ? displayName : thread.getName() != null ? thread.getName() : "Thread " + thread.getId(), icon);
    myProcess = process;
    myThread = thread;
    myTopLLFrame = topFrame;
    myTopFrame = new CidrStackFrame(process, thread, topFrame);
  }

  public @NotNull LLThread getThread() {
    return myThread;
  }

  @Override
  public @NotNull CidrStackFrame getTopFrame() {
    return myTopFrame;
  }

  /** The thread's frames from {@code firstFrameIndex} on, as the driver lists them. */
  @Override
  public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
    myProcess.postCommand(driver -> {
      java.util.List<CidrStackFrame> frames = new java.util.ArrayList<>();
      DebuggerDriver.ResultList<LLFrame> result = driver.getFrames(myThread, firstFrameIndex, 100, false);
      for (LLFrame frame : result.list) {
        frames.add(frame.getIndex() == myTopLLFrame.getIndex() ? myTopFrame : new CidrStackFrame(myProcess, myThread, frame));
      }
      container.addStackFrames(frames, !result.hasMore);
    }).exceptionally(e -> {
      container.errorOccurred(CidrDebuggerUtil.getExceptionMessage(e));
      return null;
    });
  }

  /**
   * Makes the top frame anew, so that its source position is looked up again (after the source file mappings changed).
   */
  public void renewTopFrame() {
    myTopFrame = new CidrStackFrame(myProcess, myThread, myTopLLFrame);
  }
}
