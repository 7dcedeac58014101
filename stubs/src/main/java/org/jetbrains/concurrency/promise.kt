// Stand-in for the host platform's Kotlin promise helpers (org.jetbrains.concurrency): the promise's state as properties.
package org.jetbrains.concurrency

val Promise<*>.isPending: Boolean
  get() = state == Promise.State.PENDING
