// Stand-in for the host's rd lifetimes: a scope whose termination actions run once, when it ends.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.add(action) else action()
  }

  protected fun terminateActions() {
    if (!isAlive) return
    isAlive = false
    actions.reversed().forEach { it() }
    actions.clear()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateActions()
}
