/*
 * Renders one debugger value by building the expression that reaches a child, producing the
 * display string, and counting and listing children, all from the wrapped physical value and the
 * backend driver. Once worked out, the display string and child count are kept in volatile caches
 * and reused, so later calls skip the backend. Subclasses override the do-prefixed hooks to change
 * how text, count or children are obtained, while the public methods keep the nil and placeholder
 * handling and the caching.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.execution.ExecutionException;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCElementValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCMemberValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueRenderer {

  /**
   * The value this renderer describes; every method reads its variable, frame, thread, process or
   * position from it.
   */
  @NotNull
  protected OCPhysicalValue myValue;

  private volatile @Nullable String myDisplayStringCache;
  private volatile @Nullable Integer myChildrenCountCache;

  public ValueRenderer(@NotNull OCPhysicalValue value) {
    myValue = value;
  }

  protected int getThreadId() {
    return myValue.getThreadId();
  }

  @Nullable
  protected LLFrame getFrame() {
    return myValue.getFrame();
  }

  @NotNull
  public String getChildEvaluationExpression(@NotNull OCPhysicalValue child) {
    if (myValue.getVar().isPointer()) {
      final String expression = getChildEvaluationExpression(child, "->", myValue);
      if (expression != null) return expression;
    }
    else if (myValue instanceof OCElementValue && ((OCElementValue)myValue).getIndex() == 0) {
      // the first element is addressed through its container
      final String expression = getChildEvaluationExpression(child, "->", ((OCElementValue)myValue).getContainer());
      if (expression != null) return expression;
    }
    else if (myValue instanceof OCMemberValue) {
      final OCPhysicalValue parent = ((OCMemberValue)myValue).getParent();
      if (isSuperNode()) {
        final String expression = parent.getRenderer().getChildEvaluationExpression(child);
        if (expression != null) return expression;
      }
    }

    final String expression = getChildEvaluationExpression(child, ".", myValue);
    if (expression != null) return expression;

    throw new IllegalStateException();
  }

  // a member named after its own type stands for a base part of the parent
  private boolean isSuperNode() {
    final LLValue value = myValue.getVar();
    return value.getType().equals(value.getName());
  }

  /**
   * Casts the parent's expression to the parent's type before applying the operator, so parent
   * type "Foo*", expression "p", child "x" and "->" give "((Foo*)(p))->x".
   */
  protected static String getChildEvaluationExpression(final OCPhysicalValue child,
                                                       final String derefOperator,
                                                       final OCPhysicalValue closestParent) {
    final String primeParentExpression = closestParent.getEvaluationExpression();
    final String parentExpression = "((" + closestParent.getType() + ")(" + primeParentExpression + "))";
    return parentExpression + derefOperator + child.getVar().getName();
  }

  @NotNull
  public String computeValue(@NotNull final DebuggerBackendDriver backend) {
    if (myDisplayStringCache == null) {
      final LLValue value = myValue.getVar();
      // A value shown as "{...}" gets an empty display string and never reaches doComputeValue.
      if (value.getValue().equals("{...}")) {
        myDisplayStringCache = "";
      }
      else {
        // Nil pointers render as "nil" without consulting the backend; otherwise doComputeValue
        // supplies the text, and either result is cached so later calls return it directly.
        myDisplayStringCache = value.isNilPointer() ? "nil" : doComputeValue(backend);
      }
    }

    return myDisplayStringCache;
  }

  @NotNull
  protected String doComputeValue(@NotNull DebuggerBackendDriver backend) {
    return myValue.getVar().getReadableValue();
  }

  public boolean computeHasChildren(@NotNull final DebuggerBackendDriver backend) {
    return computeChildrenCount(backend) > 0;
  }

  protected int computeChildrenCount(@NotNull DebuggerBackendDriver backend) {
    if (myChildrenCountCache == null) {
      // A nil pointer counts as childless without calling doComputeChildrenCount; the cached count
      // is then reused by computeHasChildren and computeChildren.
      myChildrenCountCache = myValue.getVar().isNilPointer() ? 0 : doComputeChildrenCount(backend);
    }
    return myChildrenCountCache;
  }

  @SuppressWarnings("UnusedParameters")
  protected int doComputeChildrenCount(@NotNull DebuggerBackendDriver backend) {
    return myValue.getVar().getChildrenCount();
  }

  public void computeChildren(@NotNull final DebuggerBackendDriver backend, @NotNull final XCompositeNode container)
    throws ExecutionException {
    if (!computeHasChildren(backend)) {
      // An empty list flagged as last tells the node that no children follow, so it ends up with
      // none.
      container.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    doComputeChildren(backend, container);
  }

  protected void doComputeChildren(@NotNull final DebuggerBackendDriver backend, XCompositeNode container) throws ExecutionException {
    // Fetches the raw children from the backend and hands them, with this value as their parent,
    // to OCValue.addAllTo together with the target node.
    OCValue.addAllTo(
      myValue.getProcess(),
      backend,
      myValue.getPosition(),
      backend.getVariableChildren(myValue.getVar()),
      myValue,
      container
    );
  }
}
