package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtil;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value that lives in the debuggee (a variable, a register, an evaluated expression), with its name, type and,
 * when it has one, its address.
 */
public class CidrPhysicalValue extends XValue {
  /** Set on a debug process whose values are shown without their addresses. */
  public static final Key<Boolean> DO_NOT_SHOW_ADDRESSES = Key.create("CidrPhysicalValue.DO_NOT_SHOW_ADDRESSES");
  /** Set on a debug process whose value texts carry markup to render. */
  public static final Key<Boolean> THREAT_VALUE_AS_RICH_TEXT = Key.create("CidrPhysicalValue.THREAT_VALUE_AS_RICH_TEXT");

  private final @NotNull String myName;
  private final @NotNull String myType;
  private final @Nullable String myExpression;
  private final @Nullable CidrDebugProcess myProcess;
  private final @Nullable LLValue myValue;
  private volatile @Nullable LLValueData myPreparedVarData;

  public CidrPhysicalValue(@NotNull String name, @NotNull String type, @Nullable String expression) {
    this(name, type, expression, null, null);
  }

  /**
   * A value the debugger of {@code process} gave.
   */
  public CidrPhysicalValue(@NotNull CidrDebugProcess process, @NotNull LLValue value, @Nullable String expression) {
    this(value.getName(), value.getType(), expression, process, value);
  }

  private CidrPhysicalValue(@NotNull String name, @NotNull String type, @Nullable String expression,
                            @Nullable CidrDebugProcess process, @Nullable LLValue value) {
    myName = name;
    myType = type;
    myExpression = expression;
    myProcess = process;
    myValue = value;
  }

  /**
   * The debug process the value comes from.
   *
   * @throws IllegalStateException for a value made without a process
   */
  public @NotNull CidrDebugProcess getProcess() {
    if (myProcess == null) throw new IllegalStateException("The value " + myName + " has no debug process");
    return myProcess;
  }

  /**
   * Whether the memory view can show the value: it comes from a debug process.
   */
  public boolean canShowInMemoryView() {
    return myProcess != null;
  }

  /**
   * The debugger's value, null for a value made without one.
   */
  public @Nullable LLValue getLLValue() {
    return myValue;
  }

  /**
   * Whether the value's data has been loaded from the debugger.
   */
  public boolean isValueDataAvailable() {
    return myPreparedVarData != null;
  }

  /**
   * The value's data as last loaded from the debugger.
   *
   * @throws IllegalStateException when the data has not been loaded
   */
  public @NotNull LLValueData getPreparedVarData() {
    LLValueData data = myPreparedVarData;
    if (data == null) throw new IllegalStateException("The data of " + myName + " is not loaded");
    return data;
  }

  public void setPreparedVarData(@NotNull LLValueData data) {
    myPreparedVarData = data;
  }

  /** Loads the value's data from the debugger (kept as its prepared data) and shows its type and text. */
  @Override
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
    LLValue value = myValue;
    if (myProcess == null || value == null) return;
    myProcess.postCommand(driver -> {
      LLValueData data = driver.getData(value);
      setPreparedVarData(data);
      node.setPresentation(null, myType, data.getValue(), data.mayHaveChildren());
    }).exceptionally(e -> {
      node.setPresentation(null, myType, CidrDebuggerUtil.getExceptionMessage(e), false);
      return null;
    });
  }

  /** The members of the value (of a struct, an array), as the driver lists them. */
  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    LLValue value = myValue;
    if (myProcess == null || value == null) {
      super.computeChildren(node);
      return;
    }
    myProcess.postCommand(driver -> {
      XValueChildrenList children = new XValueChildrenList();
      int offset = 0;
      DebuggerDriver.ResultList<LLValue> batch;
      do {
        batch = driver.getVariableChildren(value, offset, 100);
        for (LLValue child : batch.list) {
          children.add(child.getName(), new CidrPhysicalValue(myProcess, child, null));
        }
        offset += batch.list.size();
      }
      while (batch.hasMore && !batch.list.isEmpty());
      node.addChildren(children, true);
    }).exceptionally(e -> {
      node.setErrorMessage(CidrDebuggerUtil.getExceptionMessage(e));
      return null;
    });
  }

  /**
   * The expression that evaluates to this value, for the views that evaluate it again.
   */
  public @NotNull Promise<XExpression> calculateEvaluationExpression() {
    return Promises.resolvedPromise(XExpressionImpl.fromText(getEvaluationExpression()));
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getType() {
    return myType;
  }

  /**
   * The expression that evaluates to this value; the name when none was given.
   */
  public @NotNull String getEvaluationExpression() {
    return myExpression != null ? myExpression : myName;
  }

  /**
   * Whether the value is a Swift optional (also an implicitly unwrapped one), whose members are reached through "!".
   */
  public boolean isSwiftOptional() {
    return myType.startsWith("Swift.Optional<") || myType.startsWith("Swift.ImplicitlyUnwrappedOptional<");
  }

  @Override
  public String toString() {
    return myName + ": " + myType;
  }
}
