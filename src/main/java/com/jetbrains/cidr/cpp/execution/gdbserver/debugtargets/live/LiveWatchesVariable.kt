/*
 * Tracks one live watch expression as a tree-table row that also serves as the evaluation callback
 * and value node for its own result. evaluated asks the returned XValue to render into this node;
 * the setPresentation overloads turn that rendering into a sample, and errorOccurred turns the
 * message into an error sample. Each sample updates the last value, type, state, change count and
 * min/max, then calls updateListener. All of these values are held in atomics.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.ui.tree.nodes.XValuePresentationUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.execution.debugger.evaluation.CidrNumberValuePresentation
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Icon
import javax.swing.tree.DefaultMutableTreeNode

class LiveWatchesVariable(
  var expression: String,
  @Volatile var format: LiveWatchesFormat,
  val updateListener: () -> Unit
) : DefaultMutableTreeNode(), XDebuggerEvaluator.XEvaluationCallback, XValueNode {

  internal val state = AtomicReference(ValueState.UNCHANGED)
  var dataType = AtomicReference("")
  /**
   * Starts as NaN with empty text, so the first sample with non-empty text counts as a change.
   */
  internal val lastValue = AtomicReference(NumberStringValue(Double.NaN, ""))
  /**
   * Min starts at +infinity and max at -infinity so the first finite sample replaces both; samples
   * 5 then 3 leave min 3 and max 5.
   */
  internal var max = AtomicReference<NumberStringValue>(NumberStringValue(Double.NEGATIVE_INFINITY, ""))
  internal var min = AtomicReference<NumberStringValue>(NumberStringValue(Double.POSITIVE_INFINITY, ""))
  var changeCount = AtomicInteger(0)

  private fun newErrorSample(errorMessage: String) {
    // An error neither counts as a change nor touches min or max, and it keeps NaN as the number.
    state.set(ValueState.ERROR)
    dataType.set(CLionExecutionBundle.message("label.type.error"))
    lastValue.set(NumberStringValue(Double.NaN, errorMessage))
    updateListener()
  }

  private fun newSample(text: String, numberText: String, type: String?) {
    // Samples are compared by display text, not number; a repeat only resets the state, and
    // notifies only if the state was CHANGED or ERROR.
    if (lastValue.get().text == text) {
      if (state.getAndSet(ValueState.UNCHANGED) != ValueState.UNCHANGED) {
        updateListener()
      }
      return
    }
    val newValue = NumberStringValue(text, numberText)
    lastValue.set(newValue)
    dataType.set(type ?: "")
    state.set(ValueState.CHANGED)
    changeCount.incrementAndGet()
    // NaN or infinite numbers, such as text that fails to parse, still count as changes but never
    // affect min or max.
    if (newValue.isFinite()) {
      min.updateAndGet { if (it > newValue) newValue else it }
      max.updateAndGet { if (it < newValue) newValue else it }
    }
    updateListener()
  }

  override fun evaluated(value: XValue) {
    value.computePresentation(this, XValuePlace.TREE)
  }

  override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
    newSample(value, value, type)
  }

  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    val text = XValuePresentationUtil.computeValueText(presentation)
    // Number presentations supply separate text to parse, while the displayed text stays as
    // rendered.
    val numberText = (presentation as? CidrNumberValuePresentation)?.numberText ?: text
    newSample(text, numberText, presentation.type)
  }

  override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {
    TODO("Not yet implemented")
  }

  override fun errorOccurred(errorMessage: String) {
    newErrorSample(errorMessage)
  }

  fun formatText(value: AtomicReference<NumberStringValue>): String = format.format(value.get(), 1)
}
