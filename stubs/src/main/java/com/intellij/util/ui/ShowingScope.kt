// Stand-in for the host platform's showingScope/initOnShow: coroutines tied to a component being
// shown; here there is no screen, so the block is started at once and runs until it ends.
@file:JvmName("ShowingScopeKt")

package com.intellij.util.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.awt.event.HierarchyEvent
import java.util.concurrent.locks.ReentrantLock
import javax.swing.JComponent
import kotlin.concurrent.withLock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The stretches the showing coroutines (and those they start) run on a thread: how many run now, how many have begun. */
private class Work : AbstractCoroutineContextElement(Key), ThreadContextElement<Unit> {
  companion object Key : CoroutineContext.Key<Work>

  val lock = ReentrantLock()
  val stopped = lock.newCondition()!!
  var running = 0
  var begun = 0L

  override fun updateThreadContext(context: CoroutineContext) = lock.withLock { running++; begun++; Unit }

  override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) = lock.withLock { if (--running == 0) stopped.signalAll() }
}

private val work = Work()
private val showingScope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + work)

/**
 * Waits until the showing coroutines have done what they were asked (a page's check of a typed path, as the user sees its
 * result): none of them runs or waits for a coroutine it started, and none began meanwhile.
 */
fun awaitShowingScopes() {
  do {
    val begun = work.lock.withLock { while (work.running > 0) work.stopped.await(); work.begun }
    val started = showingScope.coroutineContext.job.children.flatMap { it.children }.toList()
    runBlocking { started.joinAll() }
  } while (started.isNotEmpty() || work.lock.withLock { work.begun } != begun)
}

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
