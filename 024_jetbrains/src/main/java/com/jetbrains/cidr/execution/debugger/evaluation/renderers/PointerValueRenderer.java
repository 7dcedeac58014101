/*
 * Renders a pointer as an expandable node whose children are the memory cells it points at,
 * evaluated as indexed expressions on the pointer. The first expansion yields only the pointee at
 * index 0; each later request continues from the kept counter and adds elements up to the next
 * batch boundary. After each batch the container is told more children exist, passing -1 instead
 * of a remaining count.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.execution.ExecutionException;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.ValueCaster;
import com.jetbrains.cidr.execution.debugger.evaluation.OCElementValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Renders pointers, exposing pointed value as the only child.
 */

public class PointerValueRenderer extends ContainerValueRenderer {
  /**
   * Index of the next element to evaluate, kept across expansion requests.
   */
  private int myCurrentChildren;
  private ValueCaster myCaster;

  public PointerValueRenderer(OCPhysicalValue cidrPhysicalValue, ValueCaster caster) {
    super(cidrPhysicalValue);
    myCaster = caster;
  }


  @Override
  protected int doComputeChildrenCount(@NotNull DebuggerBackendDriver driver) {
    // Always reports one child, the pointee, for the count.
    return 1;
  }

  @NotNull
  @Override
  public String getChildEvaluationExpression(@NotNull OCPhysicalValue child) {
    int index = ((OCElementValue)child).getIndex();
    // Index 0 is shown as the dereference *(p); any other index is shown as p[index].
    return index == 0 ?
           "*(" + myValue.getEvaluationExpression() + ")" :
           evaluationExpressionForChildAtIndex(index);
  }

  @Override
  protected void doComputeChildren(@NotNull DebuggerBackendDriver driver, @NotNull XCompositeNode container) throws ExecutionException {
    List<OCValue> children = new ArrayList<OCValue>(getBatchSize());

    while (true) {
      if (container.isObsolete()) return;

      LLValue var = driver.evaluate(getThreadId(), getFrame(), referenceExpressionForChildAtIndex(myCurrentChildren));
      children.add(createElementValue(driver, var,  myCurrentChildren));

      myCurrentChildren ++;

      // The first call stops after index 0; later calls stop at multiples of the batch size, so
      // with a batch size of 100 the second call adds indices 1 to 99.
      if (myCurrentChildren == 1 || myCurrentChildren % getBatchSize() == 0) {
        //Done, notify of too many children or add the last batch
        OCValue.addAllTo(children, container);

        // The further-children notice is sent after every batch, since a raw pointer has no known
        // length.
        container.tooManyChildren(-1);
        break;
      }
    }
  }

  private String evaluationExpressionForChildAtIndex(int index) {
    return "(" + myValue.getEvaluationExpression() + ")[" + index + "]";
  }

  private String referenceExpressionForChildAtIndex(int index) {
    return "(" + myValue.getReferenceExpression() + ")[" + index + "]";
  }
}
