package com.jetbrains.cidr.packagemanager.parallel

/**
 * Runs the results put into it one at a time, whichever thread puts them, so that runs that must
 * not overlap (several vcpkg processes on one tree) are serialized.
 */
class FlatCombiningClass {
  private val lock = Any()

  /**
   * Runs [result] once no other run is in progress. An exception is handed to the result's
   * onException and gives null.
   */
  fun <T> putAndGet(result: RunnableResult<T>): T? = synchronized(lock) {
    try {
      result.runnable()
    }
    catch (e: Exception) {
      result.onException(e)
      null
    }
  }

  abstract class RunnableResult<T> {
    abstract fun runnable(): T

    open fun onException(e: Exception) {}
  }
}
