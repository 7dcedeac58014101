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
   * Evaluates expressions in this frame with the debugger: the value's text and type, or the debugger's error.
   */
  @Override
  public @NotNull com.intellij.xdebugger.evaluation.XDebuggerEvaluator getEvaluator() {
    return new com.intellij.xdebugger.evaluation.XDebuggerEvaluator() {
      @Override
      public void evaluate(@NotNull String expression, @NotNull XEvaluationCallback callback,
                           @org.jetbrains.annotations.Nullable com.intellij.xdebugger.XSourcePosition expressionPosition) {
        myProcess.postCommand(driver -> {
          try {
            com.jetbrains.cidr.execution.debugger.backend.LLValue value = driver.evaluate(myThread, myFrame, expression, null);
            String text = driver.getData(value).getValue();
            callback.evaluated(new com.intellij.xdebugger.frame.XValue() {
              @Override
              public void computePresentation(@NotNull com.intellij.xdebugger.frame.XValueNode node,
                                              @NotNull com.intellij.xdebugger.frame.XValuePlace place) {
                node.setPresentation(null, value.getType(), text, false);
              }
            });
          }
          catch (com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException e) {
            callback.errorOccurred(String.valueOf(e.getMessage()));
          }
        });
      }
    };
  }

  /**
   * Whether the source file the debugger names for this frame was found locally.
   */
  public boolean hasSourceFile() {
    String path = myFrame.getFile();
    return path != null && myProcess.getSourceFileLocator().locate(path, myFrame.getHash()) != null;
  }
}
