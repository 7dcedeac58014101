/*
 * Decides, for each low-level exception stop in a native debug session, whether the target stays
 * suspended or resumes, based on suppression breakpoints and the most recent debugger action. When
 * an enabled suppression with SuspendPolicy.NONE matches a software breakpoint trap, the trap is
 * patched to NOP in target memory, and the address is recorded under that suppression so it can be
 * restored on removal or disconnect. One atomic "recent action" slot links the register* methods
 * with suppressSuspensionCauseIfNeeded: the register methods update it, and each evaluation
 * consumes it. Restorations that cannot run while the target runs are queued and applied at the
 * next suspension, sometimes after requesting a pause.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.ExecutionException
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.impl.breakpoints.getGeneralDescription
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelException
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelExceptionSuppressionAtAddressHandler
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelExceptionSuppressionAtLineHandler
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelExceptionSuppressionGloballyHandler
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelExceptionSuppressionHandler
import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelExceptionSuppressionProperties
import com.jetbrains.cidr.execution.debugger.memory.Address

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future

class CidrLowLevelExceptionsSuppressor(val cidrDebugProcess: CidrDebugProcess) {
  /**
   * The address handler also receives the debug process; because it heads suppressionHandlers, it
   * is consulted before the line and global handlers.
   */
  val suppressionCleanableHandlers = listOf(CidrLowLevelExceptionSuppressionAtAddressHandler(this, cidrDebugProcess))
  /**
   * Order matters: suppressSuspensionCauseIfNeeded takes the first handler that returns a
   * breakpoint, so an address rule wins over a line rule, and a line rule over the global one.
   */
  val suppressionHandlers = suppressionCleanableHandlers + listOf(
    CidrLowLevelExceptionSuppressionAtLineHandler(this),
    CidrLowLevelExceptionSuppressionGloballyHandler(this),
  )

  private val myInstructionsPatcher = CidrInstructionsPatcher()
  /**
   * Maps each suppression breakpoint to the addresses patched on its behalf; every access
   * synchronizes on the map itself.
   */
  private val myActiveSuppressions = mutableMapOf<XBreakpoint<*>, MutableList<Address>>()
  /**
   * Deferreds awaited by pauseAndRestoreAllPatchedInstructions; the evaluator completes and clears
   * them after restoring everything on disconnect.
   */
  private val myAllInstructionsRestoredOnDisconnect = mutableListOf<CompletableDeferred<Unit>>()

  /**
   * Values stored in myRecentDebuggerAction; the value present when a stop is evaluated selects
   * its branch in suppressSuspensionCauseIfNeeded.
   */
  private enum class DebuggerAction {
    INSTRUCTIONS_RESTORATION_ON_DISCONNECT, // we are in the process of disconnecting
    INSTRUCTIONS_RESTORATION_REQUEST, // a request to restore instruction for one of the removed breakpoints is sent, but not processed yet
    INTERRUPT_AFTER_INSTRUCTIONS_RESTORATION_REQUEST, // when instruction restoration (see ::INSTRUCTIONS_RESTORATION_REQUEST) needs to interrupt a running target, this action is set to indicate that restoration is requested without user's interaction and no interruption should be reported back to clients
    INTERRUPT_REQUESTED_BY_USER, // an interruption request from user ("Pause" action), it's a signal to abort automatic suppression and resuming execution
    RESUME, // a resume request is fired
    STEP_OR_RUN_TO, // step over/into/out, run to address, or other action which leads to calling a 'resume' under the hood
  }

  // Indicates whether the debugger expects to get back in Running state (soon)
  private fun expectRunningState(): Boolean {
    // Only RESUME and STEP_OR_RUN_TO count; after an interrupt or restoration request the target
    // is expected to stay or become suspended, so patching and restoring may proceed.
    return myRecentDebuggerAction.get() in listOf(DebuggerAction.RESUME, DebuggerAction.STEP_OR_RUN_TO)
  }

  // We've deleted suppression breakpoint and need to restore instructions soon, but currently there is an autosuppression in progress,
  // making the target to produce another suspension cause just for this case.
  // This method returns true if there was no previous action or a resume, so the target has to be interrupted
  private fun registerInstructionsRestorationRequest(): Boolean {
    // Example: prev null gives INSTRUCTIONS_RESTORATION_REQUEST and returns true, so a pause is
    // requested; prev STEP_OR_RUN_TO is kept and false is returned, leaving the queued addresses
    // for the stop that ends the step.
    val prevValue = myRecentDebuggerAction.getAndUpdate { prev ->
      when (prev) {
        // never reset previous action about disconnecting and interruption for user, there are special methods
        // to resume debugger suitable for those cases
        null, DebuggerAction.RESUME -> DebuggerAction.INSTRUCTIONS_RESTORATION_REQUEST
        else -> prev
      }
    }
    CidrDebuggerLog.LOG.debug { "Register instruction restoration. Previous action: $prevValue" }
    return prevValue == null || prevValue == DebuggerAction.RESUME
  }

  /**
   * Disconnect restoration is sticky here: a resume cannot overwrite it, so the next stop still
   * restores everything; any other prior action, including a user interrupt, becomes RESUME.
   */
  fun registerResume() {
    val prevValue = myRecentDebuggerAction.getAndUpdate { prev ->
      if (prev == DebuggerAction.INSTRUCTIONS_RESTORATION_ON_DISCONNECT) {
        prev
      }
      else {
        DebuggerAction.RESUME
      }
    }
    CidrDebuggerLog.LOG.debug { "Register resume. Previous action: $prevValue" }
  }

  /**
   * Same precedence as registerResume, but marks a step or run-to so the evaluator does not
   * auto-resume the stop it produces.
   */
  fun registerStepOrRunTo() {
    val prevValue = myRecentDebuggerAction.getAndUpdate { prev ->
      if (prev == DebuggerAction.INSTRUCTIONS_RESTORATION_ON_DISCONNECT) {
        prev
      }
      else {
        DebuggerAction.STEP_OR_RUN_TO
      }
    }
    CidrDebuggerLog.LOG.debug { "Register step or run to. Previous action: $prevValue" }
  }

  fun registerInterrupt() {
    val prevValue = myRecentDebuggerAction.getAndUpdate { prev ->
      when (prev) {
        DebuggerAction.INSTRUCTIONS_RESTORATION_ON_DISCONNECT -> prev
        // An interrupt arriving while a restoration request is pending is taken as the pause that
        // request asked for, so the evaluator resumes that stop silently.
        DebuggerAction.INSTRUCTIONS_RESTORATION_REQUEST -> DebuggerAction.INTERRUPT_AFTER_INSTRUCTIONS_RESTORATION_REQUEST
        else -> DebuggerAction.INTERRUPT_REQUESTED_BY_USER
      }
    }
    CidrDebuggerLog.LOG.debug { "Register interruption. Previous action: $prevValue" }
  }

  // If we've got here, there is not enough information about the reason why execution got paused, so we need to erase anything
  // that could help us to find the reason of suppression fail: neither resume nor interrupt. Anyway, execution is paused,
  // so previous action can be reset
  fun registerSessionPause() {
    val prevValue = myRecentDebuggerAction.getAndUpdate { prev ->
      when (prev) {
        // Only running-state actions are cleared; pending restoration, interrupts and disconnect
        // stay so their handling still applies to the next evaluation.
        DebuggerAction.RESUME, DebuggerAction.STEP_OR_RUN_TO -> null
        else -> prev
      }
    }
    CidrDebuggerLog.LOG.debug { "Register session pause. Previous action: $prevValue" }
    // patched instructions can be safely restored now, instead of waiting for the suspension cause evaluator
    tryRestorePendingInstructions()
  }

  /**
   * Addresses whose restoration was postponed because the target was running or about to run;
   * onSuppressionRemove fills it, tryRestorePendingInstructions drains it, both under a lock on
   * the list.
   */
  private val myPendingInstructionsToRestore = mutableListOf<Address>()
  private fun tryRestorePendingInstructions() {
    // This early check skips posting a driver command when nothing is queued.
    if (synchronized(myPendingInstructionsToRestore) { myPendingInstructionsToRestore.isEmpty() }) {
      return
    }
    cidrDebugProcess.postCommand {
      // State is checked again inside the command because it can change between posting and
      // execution; if running is expected, the addresses stay queued.
      if (it.state == DebuggerDriver.TargetState.SUSPENDED && !expectRunningState()) {
        // Copy and clear happen under one lock, so addresses added concurrently are neither lost
        // nor restored twice.
        val instructionsToRestore = synchronized(myPendingInstructionsToRestore) {
          myPendingInstructionsToRestore.toList().also {
            myPendingInstructionsToRestore.clear()
          }
        }
        CidrDebuggerLog.LOG.debug { "Restoring postponed instructions ${instructionsToRestore}" }
        myInstructionsPatcher.restoreInstructionsInMemory(it, instructionsToRestore)
      }
      else {
        CidrDebuggerLog.LOG.debug { "Keeping postponed instructions: target state is ${it.state}, recent action is ${myRecentDebuggerAction.get()}" }
      }
    }
  }

  /**
   * All updates are atomic read-modify-write, so concurrent register calls and the evaluator never
   * overwrite each other's value unseen.
   */
  private val myRecentDebuggerAction = AtomicReference<DebuggerAction?>(null)

  /**
   * The last two values mean a suppression matched but auto-resume was not allowed; they differ
   * only in whether the trap was patched out.
   */
  enum class SuppressionResult {
    RESUME,
    SUSPEND,
    SUPPRESSED_PERMANENTLY_BUT_CANNOT_RESUME,
    CANNOT_SUPPRESS_PERMANENTLY_CANNOT_RESUME,
  }

  suspend fun suppressSuspensionCauseIfNeeded(cause: CidrSuspensionCause): SuppressionResult {
    // The action is consumed so it affects only this stop, and so expectRunningState in the
    // restore below no longer sees a running action.
    val lastAction = myRecentDebuggerAction.getAndSet(null)
    CidrDebuggerLog.LOG.debug { "Evaluating suspension cause at ${cause.address}. Effective last action: $lastAction, exception: ${cause.lowLevelException}" }

    // Addresses queued by removed suppressions are restored before this stop is evaluated.
    tryRestorePendingInstructions()

    when (lastAction) {
      DebuggerAction.INSTRUCTIONS_RESTORATION_ON_DISCONNECT -> {
        cidrDebugProcess.postCommand {
          try {
            // The finally block releases waiters in pauseAndRestoreAllPatchedInstructions even if
            // restoration throws; RESUME lets the target continue after a pause made only for
            // restoring.
            myInstructionsPatcher.restoreAllPatchedInstructions(it)
          }
          finally {
            myAllInstructionsRestoredOnDisconnect.forEach { it.complete(Unit) }
            myAllInstructionsRestoredOnDisconnect.clear()
          }
        }
        return SuppressionResult.RESUME
      }

      DebuggerAction.INTERRUPT_REQUESTED_BY_USER -> {
        return SuppressionResult.SUSPEND
      }
      // This stop came from the automatic pause for restoration, which
      // tryRestorePendingInstructions above has handled, so the target resumes without reporting
      // it.
      DebuggerAction.INTERRUPT_AFTER_INSTRUCTIONS_RESTORATION_REQUEST -> {
        return SuppressionResult.RESUME
      }

      else -> {
        // The one-shot flag is cleared when it is set, so suppression is skipped for this single
        // stop and matching rules apply again afterwards.
        if (cidrDebugProcess.debuggerDriverConfiguration.replace(CidrLowLevelExceptionsSuppression.SKIP_ONCE, true, null)) {
          CidrDebuggerLog.LOG.debug { "Skipping exception suppression: one-shot SKIP_ONCE flag was set" }
          return SuppressionResult.SUSPEND
        }

        val suppression = suppressionHandlers.firstNotNullOfOrNull {
          it.findSuppressionBreakpoint(cause)
        }

        // Only an enabled suppression with SuspendPolicy.NONE suppresses; any other match, or
        // none, shows the stop.
        if (suppression != null && suppression.isEnabled && suppression.suspendPolicy == SuspendPolicy.NONE) {
          CidrDebuggerLog.LOG.debug { "Found matching suppression rule [${suppression.getGeneralDescription()}] for ${cause.displayString}" }

          // Explicitly suppress software breakpoint and auto-resume if the user has not paused or resumed recently
          val allowAutoResume = lastAction in listOf(null, DebuggerAction.RESUME)
          // A trap is patched even when auto-resume is not allowed, so later hits no longer stop.
          // Example: last action STEP_OR_RUN_TO and a successful patch give
          // SUPPRESSED_PERMANENTLY_BUT_CANNOT_RESUME.
          if (CidrLowLevelException.isSoftwareBreakpointException(cause.lowLevelException)) {
            // Patching needs the driver, so it runs as a posted command, and this coroutine
            // suspends on its future until the result is ready.
            return cidrDebugProcess.postCommand {
              val softwareBreakpointSuppressed = trySuppressSoftwareBreakpoint(it, cause, suppression)
              if (allowAutoResume) {
                SuppressionResult.RESUME
              }
              else if (softwareBreakpointSuppressed) {
                SuppressionResult.SUPPRESSED_PERMANENTLY_BUT_CANNOT_RESUME
              }
              else {
                SuppressionResult.CANNOT_SUPPRESS_PERMANENTLY_CANNOT_RESUME
              }
            }.await()
          }
          else if (allowAutoResume) {
            // Exceptions other than software traps are never patched; they are suppressed only by
            // resuming at each occurrence.
            CidrDebuggerLog.LOG.debug { "Auto resuming suppressed ${cause.lowLevelException} at ${cause.address}" }
            return SuppressionResult.RESUME
          }
          else {
            CidrDebuggerLog.LOG.debug { "Cannot auto resume suppressed ${cause.lowLevelException} at ${cause.address}, last action was $lastAction" }
            // Nothing was patched and resuming is not allowed after a user pause or step, hence
            // the CANNOT variant.
            return SuppressionResult.CANNOT_SUPPRESS_PERMANENTLY_CANNOT_RESUME
          }
        }
        else {
          CidrDebuggerLog.LOG.debug { "Suspending at ${cause.address}" }
          return SuppressionResult.SUSPEND
        }
      }
    }
  }

  /**
   * Returns true only for x86, x86_64 or AArch64 targets where the patcher reports success; driver
   * exceptions are logged and turned into false rather than propagated.
   */
  private fun trySuppressSoftwareBreakpoint(
    driver: DebuggerDriver,
    cause: CidrSuspensionCause,
    suppression: XBreakpoint<*>,
  ): Boolean {
    val successfullySuppressed = try {
      val architectureString = driver.getArchitecture()
      when (CidrDebuggerArchitecture.detectArchitectureByString(architectureString)) {
        CidrDebuggerArchitecture.X86, CidrDebuggerArchitecture.X86_64 -> trySuppressX86SoftwareBreakpoint(driver, cause.address)
        CidrDebuggerArchitecture.AARCH64 -> trySuppressAarch64SoftwareBreakpoint(driver, cause.address)
        else -> {
          CidrDebuggerLog.LOG.debug { "Detected unsupported CPU architecture ${architectureString}." }
          false
        }
      }.also {
        if (it) {
          synchronized(myActiveSuppressions) {
            // getOrPut creates the list on a suppression's first patch, so onSuppressionRemove can
            // find every address it must restore.
            myActiveSuppressions.getOrPut(suppression) { mutableListOf() }.add(cause.address)
          }
        }
        else {
          CidrDebuggerLog.LOG.warn("Unable to suppress software breakpoint at address ${cause.address}, cause by ${cause.displayString}.")
        }
      }
    }
    catch (e: ExecutionException) {
      CidrDebuggerLog.LOG.warnWithDebug("Failed to suppress software breakpoint at ${cause.address}, cause by ${cause.displayString}.", e)
      false
    }
    catch (e: DebuggerCommandException) {
      CidrDebuggerLog.LOG.warnWithDebug("Failed to suppress software breakpoint at ${cause.address}, cause by ${cause.displayString}.", e)
      false
    }
    return successfullySuppressed
  }

  // replaces the INT3 instruction at the address with NOP
  private fun trySuppressX86SoftwareBreakpoint(driver: DebuggerDriver, address: Address) =
    myInstructionsPatcher.patchInstructionsInMemory(driver, address, CidrInstructionsPatcher.BYTECODE_X86_NOP,
                                                    CidrInstructionsPatcher.BYTECODE_X86_INT3::contentEquals)

  // replaces the BRK instruction at the address with NOP
  private fun trySuppressAarch64SoftwareBreakpoint(driver: DebuggerDriver, address: Address) =
    myInstructionsPatcher.patchInstructionsInMemory(driver, address, CidrInstructionsPatcher.BYTECODE_AARCH64_NOP,
                                                    CidrInstructionsPatcher.Companion::isAarch64SoftwareBreakpoint)

  /**
   * Patched addresses are restored immediately if the target is suspended and not about to run;
   * otherwise they are queued, and a pause may be requested.
   */
  fun onSuppressionRemove(suppression: XBreakpoint<*>) {
    // Removing under the lock yields null for a suppression that never patched anything, which the
    // next check treats like an empty list.
    val instructionsToRestore = synchronized(myActiveSuppressions) { myActiveSuppressions.remove(suppression) }
    if (instructionsToRestore.isNullOrEmpty()) {
      CidrDebuggerLog.LOG.debug { "Removing suppression [${suppression.getGeneralDescription()}]: nothing was patched, no restoration needed" }
      return
    }

    CidrDebuggerLog.LOG.debug { "Removing suppression [${suppression.getGeneralDescription()}]: instructions to restore: $instructionsToRestore" }

    cidrDebugProcess.postCommand { driver ->
      if (driver.state == DebuggerDriver.TargetState.SUSPENDED && !expectRunningState()) {
        CidrDebuggerLog.LOG.debug { "Target is suspended, restoring $instructionsToRestore right away" }
        myInstructionsPatcher.restoreInstructionsInMemory(driver, instructionsToRestore)
      }
      else {
        synchronized(myPendingInstructionsToRestore) {
          myPendingInstructionsToRestore.addAll(instructionsToRestore)
        }
        // A pause is requested only when no action was pending or the last one was a resume;
        // during a step, a user pause or disconnect, the coming stop drains the queue anyway.
        val interruptRequested = registerInstructionsRestorationRequest()
        CidrDebuggerLog.LOG.debug { "Target is in state ${driver.state}, postponed restoration of $instructionsToRestore, interrupt requested: $interruptRequested" }
        if (interruptRequested) {
          // The resulting suspension reaches suppressSuspensionCauseIfNeeded, which drains the
          // queue through tryRestorePendingInstructions.
          cidrDebugProcess.startPausing()
        }
      }
    }
  }

  /**
   * When a suppression is added while the target sits on a trap it matches, the trap is patched at
   * once so that continuing does not hit it again; a disabled, suspending or non-matching rule
   * changes nothing.
   */
  fun <P : CidrLowLevelExceptionSuppressionProperties<*>, B : XBreakpoint<P>> onSuppressionAdd(
    suppression: B,
    handler: CidrLowLevelExceptionSuppressionHandler<P, B>,
  ) {
    if (!suppression.isEnabled || (suppression.suspendPolicy != SuspendPolicy.NONE)) {
      return
    }

    val currentExecutionStack = getCidrSuspendContext(cidrDebugProcess.session)?.currentExecutionStack
    // Without a suspend context or suspension cause, the target is not stopped at an exception, so
    // there is nothing to patch.
    val cause = currentExecutionStack?.suspensionCause ?: return
    if (!handler.matchBreakpoint(suppression, cause)) {
      return
    }

    if (CidrLowLevelException.isSoftwareBreakpointException(cause.lowLevelException)) {
      // State is re-checked inside the command, because the target may have resumed since the
      // suspend context was read.
      cidrDebugProcess.postCommand { driver ->
        if (driver.state == DebuggerDriver.TargetState.SUSPENDED && !expectRunningState()) {
          trySuppressSoftwareBreakpoint(driver, cause, suppression)
        }
      }
    }
  }

  /**
   * Completes at once when nothing was patched; otherwise it completes after the driver command
   * has restored every patched instruction, or after it has logged that it cannot.
   */
  fun restoreAllPatchedInstructionOnDisconnect(): CompletableFuture<Unit> {
    if (!myInstructionsPatcher.hasPatchedInstructions()) {
      return CompletableFuture.completedFuture(Unit)
    }

    return cidrDebugProcess.coroutineScope.future {
      cidrDebugProcess.debuggerCommandExecutor.executeCommandSuspend { commandProcessor ->
        when (commandProcessor.state) {
          DebuggerDriver.TargetState.SUSPENDED -> {
            if (!expectRunningState()) {
              CidrDebuggerLog.LOG.debug { "Debugger already stopped, restore all patched instructions" }
              // Suspended with no running action pending, so the bytes can be written directly.
              myInstructionsPatcher.restoreAllPatchedInstructions(commandProcessor)
            }
            else {
              CidrDebuggerLog.LOG.debug { "Debugger already stopped, but it will be running soon, start pausing" }
              // The target will run again soon, so it is paused first, and restoring is left to
              // the evaluator.
              pauseAndRestoreAllPatchedInstructions()
            }
          }
          DebuggerDriver.TargetState.RUNNING, DebuggerDriver.TargetState.FINISHING -> {
            CidrDebuggerLog.LOG.debug { "Debugger in running state, start pausing before restoring all patched instructions" }
            pauseAndRestoreAllPatchedInstructions()
          }
          else -> {
            // The future still completes normally here, leaving patched instructions in place.
            CidrDebuggerLog.LOG.warn("Cannot restore patched instructions, debugger is in unexpected state ${commandProcessor.state}")
          }
        }
      }
    }
  }

  /**
   * The deferred is registered and the action set before startPausing, so the stop it causes is
   * evaluated as disconnect restoration, which registerResume and registerStepOrRunTo cannot
   * overwrite.
   */
  private suspend fun pauseAndRestoreAllPatchedInstructions() {
    val patchedInstructionsRestored = CompletableDeferred<Unit>()
    myAllInstructionsRestoredOnDisconnect.add(patchedInstructionsRestored)
    // set rather than getAndUpdate, so disconnect overrides any pending interrupt or restoration
    // request.
    myRecentDebuggerAction.set(DebuggerAction.INSTRUCTIONS_RESTORATION_ON_DISCONNECT)
    cidrDebugProcess.startPausing()
    // suppressSuspensionCauseIfNeeded() restores the instructions and completes the deferred once the target is paused
    patchedInstructionsRestored.await()
    CidrDebuggerLog.LOG.debug { "All patched instructions restored" }
  }
}
