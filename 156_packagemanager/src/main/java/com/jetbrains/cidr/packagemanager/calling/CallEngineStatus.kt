/*
 * Combinators that chain CallResult values: map, then and combine act only on a Success and pass
 * an Error through unchanged, while mapError changes only an Error.
 */
package com.jetbrains.cidr.packagemanager.calling

// Below is a DSL to nicely execute CallResult lambdas

fun <R, S> CallResult<out R>.map(transform: (R) -> S): CallResult<S> = when (this) {
  is CallResult.Success -> CallResult.Success(transform(result), executionId)
  is CallResult.Error -> this
}

fun <R> CallResult<out R>.mapError(transform: (VcpkgExecutionFail) -> VcpkgExecutionFail): CallResult<R> = when (this) {
  is CallResult.Success -> this
  is CallResult.Error -> CallResult.Error(transform(problem), executionId)
}

/**
 * The Success value is dropped, and the returned result, executionId included, is whatever
 * another() yields.
 */
fun <R, S> CallResult<out R>.then(another: () -> CallResult<out S>): CallResult<S> = when (this) {
  is CallResult.Success -> another()
  is CallResult.Error -> this
}

/**
 * If this succeeds and another fails, the Error carries this call's executionId, not another's.
 */
fun <R, S> CallResult<out R>.combine(another: CallResult<out S>, transform: (R, S) -> R): CallResult<R> =
  when (this) {
    is CallResult.Success -> when (another) {
      is CallResult.Success -> CallResult.Success(transform(this.result, another.result), executionId)
      is CallResult.Error -> CallResult.Error(another.problem, executionId)
    }
    is CallResult.Error -> this
  }
