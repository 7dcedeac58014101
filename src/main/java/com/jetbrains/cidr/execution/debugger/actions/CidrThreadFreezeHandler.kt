package com.jetbrains.cidr.execution.debugger.actions

import com.jetbrains.cidr.execution.debugger.CidrThreadFreezer
import com.jetbrains.cidr.execution.debugger.backend.LLThread

/**
 * Performs a freeze or unfreeze action on a thread of the frames view.
 *
 * @param id the id of the action this handler performs
 * @param overrideBy the id of the action that takes the place of this one when it applies
 * @param overriddenBy the id of the action whose place this one takes
 */
abstract class CidrThreadFreezeHandler(
  val id: String,
  val overrideBy: String,
  val overriddenBy: String,
) {
  /** Whether the action applies to [thread]. */
  abstract fun canHandle(thread: LLThread): Boolean

  abstract suspend fun handle(freezer: CidrThreadFreezer, thread: LLThread)
}

/**
 * A handler that acts on the one thread it is invoked on.
 */
abstract class CidrSingleThreadFreezeHandler(id: String, overrideBy: String, overriddenBy: String)
  : CidrThreadFreezeHandler(id, overrideBy, overriddenBy)

/**
 * A handler that acts on all threads at once; it applies whatever thread it is invoked on.
 */
abstract class CidrMultiThreadFreezeHandler(id: String, overrideBy: String, overriddenBy: String)
  : CidrThreadFreezeHandler(id, overrideBy, overriddenBy) {
  override fun canHandle(thread: LLThread): Boolean = true
}
