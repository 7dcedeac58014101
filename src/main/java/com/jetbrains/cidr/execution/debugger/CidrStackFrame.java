package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

  /** The frame's line in the local source file, none when the file is not found. */
  @Override
  public @Nullable XSourcePosition getSourcePosition() {
    String path = myFrame.getFile();
    VirtualFile file = path == null ? null : myProcess.getSourceFileLocator().locate(path, myFrame.getHash());
    return XDebuggerUtil.getInstance().createPosition(file, myFrame.getLine());
  }

  /** The frames view shows the function, then the file's name and line when the frame has them. */
  @Override
  public void customizePresentation(@NotNull com.intellij.ui.ColoredTextContainer component) {
    String path = myFrame.getFile();
    String place = path == null ? "" : " " + new java.io.File(path).getName() + ":" + (myFrame.getLine() + 1);
    component.append(myFrame.getFunction() + place, com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  /** The frame's variables, as the driver lists them. */
  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    myProcess.postCommand(driver -> {
      XValueChildrenList children = new XValueChildrenList();
      for (LLValue value : driver.getVariables(myThread, myFrame)) {
        children.add(value.getName(), new CidrPhysicalValue(myProcess, value, null));
      }
      node.addChildren(children, true);
    }).exceptionally(e -> {
      node.setErrorMessage(CidrDebuggerUtil.getExceptionMessage(e));
      return null;
    });
  }

  /**
   * Whether the source file the debugger names for this frame was found locally.
   */
  public boolean hasSourceFile() {
    String path = myFrame.getFile();
    return path != null && myProcess.getSourceFileLocator().locate(path, myFrame.getHash()) != null;
  }
}
