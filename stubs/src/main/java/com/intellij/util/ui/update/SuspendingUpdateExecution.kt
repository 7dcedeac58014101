// Stand-in for the host platform's suspending execution of an Update (the queue's coroutine path): by default it runs the update.
package com.intellij.util.ui.update

abstract class SuspendingUpdateExecution : Runnable {
  open suspend fun execute() {
    run()
  }
}
