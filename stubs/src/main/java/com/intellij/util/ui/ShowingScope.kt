// Stand-in for the host platform's showingScope/initOnShow: coroutines tied to a component being
// shown; here there is no screen, so the block is started at once and runs until it ends.
@file:JvmName("ShowingScopeKt")

package com.intellij.util.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private val showingScope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

fun <C : JComponent> C.showingScope(debugName: String, block: suspend CoroutineScope.(C) -> Unit): Job =
  showingScope.launch { block(this@showingScope) }

fun JComponent.initOnShow(debugName: String, block: suspend CoroutineScope.() -> Unit): Job =
  showingScope.launch { block() }

/**
 * Runs the block in a coroutine while the component is showing: started when it is shown, cancelled
 * when it is hidden, started again when it is shown again. The returned job is the parent of each run.
 */
fun JComponent.launchOnShow(debugName: String,
                            context: CoroutineContext = EmptyCoroutineContext,
                            block: suspend CoroutineScope.() -> Unit): Job {
  val parent = SupervisorJob()
  var current: Job? = null
  fun update() {
    if (isShowing) {
      if (current?.isActive != true) current = CoroutineScope(parent + context).launch(block = block)
    }
    else {
      current?.cancel()
      current = null
    }
  }
  addHierarchyListener { e ->
    if (e.changeFlags and (HierarchyEvent.SHOWING_CHANGED or HierarchyEvent.DISPLAYABILITY_CHANGED).toLong() != 0L) update()
  }
  update()
  return parent
}
