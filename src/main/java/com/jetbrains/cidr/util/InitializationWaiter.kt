package com.jetbrains.cidr.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [block] once something of the project is initialized: at once when it already is, else when
 * the subscription made by [subscribeToInitialization] calls back. The block runs at most once.
 */
abstract class InitializationWaiter(private val block: () -> Unit, protected val project: Project) {
  abstract val isInitialized: Boolean

  abstract fun subscribeToInitialization(project: Project, parentDisposable: Disposable, callBack: () -> Unit)

  fun waitForInitialization(disposable: Disposable) {
    if (isInitialized) {
      block()
      return
    }
    val done = AtomicBoolean()
    val connection = Disposer.newDisposable()
    Disposer.register(disposable, connection)
    val runOnce = {
      if (done.compareAndSet(false, true)) {
        Disposer.dispose(connection)
        block()
      }
    }
    subscribeToInitialization(project, connection, runOnce)
    // Initialization may have finished between the first check and the subscription.
    if (isInitialized) runOnce()
  }
}
