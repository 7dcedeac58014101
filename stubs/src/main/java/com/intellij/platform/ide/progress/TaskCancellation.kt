// Stand-in for the host platform's TaskCancellation: whether a background task shows a cancel button.
package com.intellij.platform.ide.progress

class TaskCancellation private constructor(val isCancellable: Boolean) {
  companion object {
    fun cancellable(): TaskCancellation = TaskCancellation(true)

    fun nonCancellable(): TaskCancellation = TaskCancellation(false)
  }
}
