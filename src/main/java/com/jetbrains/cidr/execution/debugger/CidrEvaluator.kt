package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.LLValueData
import com.jetbrains.cidr.execution.debugger.evaluation.CidrEvaluatedValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import kotlinx.coroutines.launch

/**
 * Evaluates expressions in one stack [frame] of a native debug process.
 */
class CidrEvaluator(val frame: CidrStackFrame) : XDebuggerEvaluator() {
  override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
    frame.process.coroutineScope.launch {
      try {
        callback.evaluated(evaluate(this@CidrEvaluator, XExpressionImpl.fromText(expression), expressionPosition))
      }
      catch (e: CidrEvaluationException) {
        callback.errorOccurred(CidrDebuggerUtil.getExceptionMessage(e))
      }
    }
  }
}

/**
 * The debugger could not evaluate an expression or load a value's data.
 */
class CidrEvaluationException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The value of [expression] in the evaluator's frame; [position] is where the expression was typed.
 * @throws CidrEvaluationException when the debugger fails
 */
suspend fun evaluate(evaluator: CidrEvaluator, expression: XExpression, position: XSourcePosition?): CidrEvaluatedValue {
  val frame = evaluator.frame
  val value = runDebuggerCommand(frame.process) { it.evaluate(frame.thread, frame.frame, expression.expression, null) }
  return CidrEvaluatedValue(frame.process, value, expression.expression)
}

/**
 * Loads the value's data from the debugger; it is kept as the value's prepared data.
 * @throws CidrEvaluationException when the debugger fails or the value has no debugger value
 */
suspend fun CidrPhysicalValue.computeValueData(): LLValueData {
  val llValue = llValue ?: throw CidrEvaluationException("No debugger value for $name")
  return runDebuggerCommand(process) { it.getData(llValue) }.also { preparedVarData = it }
}

private suspend fun <T> runDebuggerCommand(process: CidrDebugProcess, command: (com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver) -> T): T =
  try {
    process.debuggerCommandExecutor.executeCommand(false, command)
  }
  catch (e: ExecutionException) {
    throw CidrEvaluationException(CidrDebuggerUtil.getExceptionMessage(e), e)
  }
  catch (e: DebuggerCommandException) {
    throw CidrEvaluationException(CidrDebuggerUtil.getExceptionMessage(e), e)
  }

/**
 * The memory view of the process, null when it has none.
 */
fun CidrDebugProcess.getMemoryViewPanel(): MemoryViewPanel? = hexdumpViewPanel
