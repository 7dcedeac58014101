package com.jetbrains.cidr.cpp.util.concurrent

/**
 * A computation run at most once at a time for all its callers: the first caller runs it, callers
 * that come meanwhile wait for it, and all get its result. A result is kept; a failure is not, so the
 * next caller runs the computation again.
 */
class CPPSharedLazyComputation<T> private constructor(private val computation: () -> T) : () -> T {
  private val lock = Any()

  @Volatile
  private var result: Result<T>? = null

  override fun invoke(): T {
    result?.let { return it.getOrThrow() }
    synchronized(lock) {
      result?.let { return it.getOrThrow() }
      val value = computation()
      result = Result.success(value)
      return value
    }
  }

  companion object {
    @JvmStatic
    fun <T> shared(computation: () -> T): () -> T = CPPSharedLazyComputation(computation)
  }
}
