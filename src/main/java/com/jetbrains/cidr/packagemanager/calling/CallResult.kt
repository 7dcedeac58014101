package com.jetbrains.cidr.packagemanager.calling

/**
 * The class to reflect the result of the [vcpkg] engine execution.
 * @param executionId the internal identifier to refer to the concrete [vcpkg] execution
 */
sealed class CallResult<out R>(val executionId: Long? = null) {
  /**
   * executionId defaults to null, which later hides the full-output action for this result.
   */
  class Success<R>(val result: R, executionId: Long? = null) : CallResult<R>(executionId)
  /**
   * Nothing as the type parameter lets one Error value stand for a CallResult of any type.
   */
  class Error(val problem: VcpkgExecutionFail, executionId: Long? = null) : CallResult<Nothing>(executionId)
}
