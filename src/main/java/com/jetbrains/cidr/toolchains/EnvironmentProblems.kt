package com.jetbrains.cidr.toolchains

import com.intellij.execution.ExecutionException

/**
 * The problems found while setting up a toolchain environment, each with the fixes offered for it.
 */
class EnvironmentProblems {
  private val myProblems = mutableListOf<Problem>()

  val problems: List<Problem>
    get() = myProblems

  fun addProblem(message: String, fix: Fix?) {
    myProblems.add(Problem(message, listOfNotNull(fix)))
  }

  fun hasProblems(): Boolean = myProblems.isNotEmpty()

  /**
   * Does nothing when there is no problem; else throws with every problem's message, one a line.
   */
  @Throws(ExecutionException::class)
  fun throwAsExecutionException() {
    if (hasProblems()) throw ExecutionException(myProblems.joinToString("\n") { it.message })
  }

  class Problem(val message: String, val fixes: List<Fix>)

  class Fix(val text: String, val action: Runnable)
}
