/*
 * Carries the outcome of a vcpkg call step as an optional result, an optional VcpkgExecutionFail
 * and an execution id, and every method builds a new status instead of changing this one. The plus
 * operators chain steps lazily, so once a problem is present later steps are skipped and only the
 * problem and id pass on.
 */
package com.jetbrains.cidr.packagemanager.calling

class CallEngineStatus<RESULT>(
  val result: RESULT? = null,
  val problem: VcpkgExecutionFail? = null,
  val executionId: Long? = null
) {
  fun copy(): CallEngineStatus<RESULT> =
    CallEngineStatus(result, problem, executionId)

  fun <ANOTHER_RESULT> withResult(result: ANOTHER_RESULT?): CallEngineStatus<ANOTHER_RESULT> =
    CallEngineStatus(result, problem, executionId)


  fun withProblem(problem: VcpkgExecutionFail?): CallEngineStatus<RESULT> =
    CallEngineStatus(result, problem, executionId)

  fun <ANOTHER_RESULT> withTransformResult(transform: (RESULT) -> ANOTHER_RESULT): CallEngineStatus<ANOTHER_RESULT> =
    when(result) {
      // With no result the transform is not called, and the problem and id carry over under the
      // new result type.
      null -> CallEngineStatus(problem = problem, executionId = executionId)
      else -> withResult(transform(result))
    }

  fun withTransformProblem(transform: (VcpkgExecutionFail) -> VcpkgExecutionFail): CallEngineStatus<RESULT> =
    when(problem) {
      null -> this.copy()
      else -> withProblem(transform(problem))
    }


  operator fun <ANOTHER_RESULT> plus(another: () -> CallEngineStatus<ANOTHER_RESULT>): CallEngineStatus<ANOTHER_RESULT> =
    when {
      // The next step is a lambda, so it is never invoked once a problem exists.
      problem != null -> CallEngineStatus(problem = problem, executionId = executionId)
      else -> another()
    }

  fun <ANOTHER_RESULT> plusAssign(
    another: () -> CallEngineStatus<ANOTHER_RESULT>,
    transform: (RESULT, ANOTHER_RESULT) -> RESULT
  ): CallEngineStatus<RESULT> =
    when {
      problem != null -> CallEngineStatus(problem = problem, executionId = executionId)
      else -> another().let { anotherResult ->
        when {
          anotherResult.problem != null -> withProblem(anotherResult.problem)
          else -> withResult(transform(result!!, anotherResult.result!!))
        }
      }
    }

}
