// Stand-in for the host platform's XExecutionStack: the stack of one thread of a suspended program.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(@NotNull String displayName) {
    this(displayName, null);
  }

  private final @Nullable javax.swing.Icon myIcon;

  protected XExecutionStack(@NotNull String displayName, @Nullable javax.swing.Icon icon) {
    myDisplayName = displayName;
    myIcon = icon;
  }

  public final @Nullable javax.swing.Icon getIcon() {
    return myIcon;
  }

  public final @NotNull String getDisplayName() {
    return myDisplayName;
  }

  public abstract @Nullable XStackFrame getTopFrame();

  /** Hands the frames from the index on to the container; none by default. */
  public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
    container.addStackFrames(java.util.List.of(), true);
  }

  /** Receives the frames of a stack, in parts. */
  public interface XStackFrameContainer {
    void addStackFrames(@NotNull java.util.List<? extends XStackFrame> stackFrames, boolean last);

    default void errorOccurred(@NotNull String errorMessage) {
    }
  }
}
