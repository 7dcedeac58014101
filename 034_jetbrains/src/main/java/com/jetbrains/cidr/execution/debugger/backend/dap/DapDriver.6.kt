package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.LLValueData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Scope
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class DapDriver: DebuggerDriver() {
  internal val scope: CoroutineScope
  internal val singleThreadDispatcher: CoroutineDispatcher
  private val server: IDebugProtocolServer
  private val myRegisterSets: AtomicReference<List<LLRegisterSet>?> = AtomicReference()

  private suspend fun getRegisterSetsOnThread(frame: LLFrame, disableCaching: () -> Unit) : List<LLRegisterSet>? {
    var registersScope = findRegistersScope(frame)
    if (registersScope == null) {
      return null
    }
    val scopeContent = queryVariables(registersScope.variablesReference).await()
    // Children that are not all expandable with empty values mean the scope lists flat registers,
    // so no sets are built. An empty child list passes this check.
    if (scopeContent.variables?.isNotEmpty() == true && (!isRegistersScopeContainRegisterSets(scopeContent))) {
      return null
    }

    val registersSetsWithProcessedGroups = setOf("IntegerRegisters", "FloatingPointRegisters", "AdvancedVectorExtensionRegisters")
    //STDC group shouldn't be included at all
    val knownEmptyGroups = setOf("STDCRegisters")
    val correctlyDrawnRegisters = setOf("x86_64")

    val registerSets = mutableListOf<LLRegisterSet>()
    val variables = scopeContent.variables

    // Everything not known to hold groups, and not known to be empty, is added directly as an
    // ungrouped set without querying its children.
    val systemRegisterSets = variables.filterNot { registersSetsWithProcessedGroups.contains(it.name) || knownEmptyGroups.contains(it.name) }
    registerSets.addAll(systemRegisterSets.map { (CidrDapRegisterSet(it.name, it.variablesReference, false))})

    val groupRegisterSets = variables.filter { registersSetsWithProcessedGroups.contains(it.name) }

    for (registerSet in groupRegisterSets) {
      val groups = queryVariables(registerSet.variablesReference).await()?.variables
      if (groups == null) continue
      var shouldSkipDueWrongGroups = false
      val registerSetElements = groups.map {
        val registerSetElements = queryVariables(it.variablesReference).await()
        // A group counts as empty when its variables are null, empty, or all have empty values.
        val isEmptyGroup = if (registerSetElements.variables?.isEmpty() == false)
          registerSetElements.variables.all {  x -> x.value.isEmpty() } else true
        if ((registerSetElements.variables != null) && !isEmptyGroup){
          val variablesList = registerSetElements.variables.map{y -> CidrDapVariable(y.name, frame, y.value, y.type, y.variablesReference, false)}
          return@map CidrDapRegisterSet(it.name, it.variablesReference, true, variablesList)
        } else {
          if (!isEmptyGroup) {
            shouldSkipDueWrongGroups = true
          }
          return@map null
        }
      }
      if (shouldSkipDueWrongGroups) {
        disableCaching()
        return null
      }
      // Vector-extension groups are added as separate sets rather than merged into one.
      if (setOf("AdvancedVectorExtensionRegisters").contains(registerSet.name)){
        if (!correctlyDrawnRegisters.intersect(registerSetElements.filterNotNull().flatMap { x -> x.registers!!.map { x.name + " " + it.name }}.toSet()).isEmpty()) {
          disableCaching()
        }
        registerSets.addAll(registerSetElements.filterNotNull())

      } else {
        // Grouped sets are merged into one set named after the parent. A single empty group (null
        // entry) abandons the whole result and disables caching.
        var combinedGroup = CidrDapRegisterSet(registerSet.name, 0, true)
        for (zz in registerSetElements){
          if (zz?.registers != null){
            combinedGroup = combinedGroup.combine(zz)
          }
          else {
            disableCaching()
            return null
          }
        }
        registerSets.add(combinedGroup)
      }
    }
    return registerSets
  }

  /**
   * A register set is a child with an empty value and a positive variablesReference, meaning it
   * can be expanded.
   */
  open fun isRegistersScopeContainRegisterSets(registersScopeChildren : VariablesResponse) = registersScopeChildren.variables.all { it.value.isEmpty() && it.variablesReference > 0}

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getRegisterSets(thread: LLThread, frame: LLFrame): List<LLRegisterSet> {
    // Once cached, the list is returned for every later thread and frame without asking the server
    // again.
    val cached = myRegisterSets.get()
    if (cached != null) {
      return cached
    }
    // Cleared by getRegisterSetsOnThread through disableCaching, so a partial or suspect layout is
    // returned this time but fetched again on the next call.
    var canCacheRegisterSets = true
    val result = runBlockingCancellable {
      try {
        // Runs on singleThreadDispatcher so this driver's server queries are issued from one
        // thread.
        scope.async(singleThreadDispatcher) {
          getRegisterSetsOnThread(frame) { canCacheRegisterSets = false }
        }.await()
      } catch (e: Exception) {
        // Cancellation and other control-flow exceptions propagate unchanged. Others are wrapped
        // when prepareDebuggerDriverException returns a replacement.
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    } ?: listOf()
    // An empty result from a null computation is cached too, unless disableCaching ran.
    if (canCacheRegisterSets) {
      myRegisterSets.set(result)
    }
    return result
  }

  private suspend fun getRegistersOnThread(frame: LLFrame) : List<LLValue>? {
    val registersScope = findRegistersScope(frame)
    return registersScope?.let {
      val registers = queryVariables(it.variablesReference).await()
      registers?.variables?.map {
        val regVariable = CidrDapVariable(it.name, frame, it.value, it.type, it.variablesReference, false)
        return@map regVariable
      }
    }
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getRegisters(thread: LLThread, frame: LLFrame): List<LLValue> {
    return runBlockingCancellable {
      try {
        scope.async(singleThreadDispatcher) {
          getRegistersOnThread(frame)
        }.await()
      }
      catch (e: Exception) {
        rethrowControlFlowException(e)
        throw prepareDebuggerDriverException(e) ?: e
      }
    }?.onEach {it.putUserData(LLValue.IS_REGISTER_VALUE, true)} ?: emptyList()
  }

  /**
   * Returns the `Locals` and `Arguments` scopes of the given frame, where present
   */
  internal suspend fun getFrameVariablesScopes(frame: LLFrame): List<Scope> {
    val scopes = getScopes(frame)
    return listOfNotNull(
      findScope(scopes, "locals"),
      findScope(scopes, "arguments")
    )
  }

  internal suspend fun findRegistersScope(frame: LLFrame?): Scope? {
    val scopes = getScopes(frame)
    return findScope(scopes, "registers")
  }

  private fun findScope(scopes: Array<Scope>, presentationHint: String): Scope? {
    // An exact presentationHint match wins. Otherwise the name is compared case-insensitively, so
    // "registers" finds a scope named "Registers".
    val scopeWithPresentationHint = scopes.find { it.presentationHint == presentationHint }
    if (scopeWithPresentationHint != null) return scopeWithPresentationHint
    val scopePresentationHintLowercase = presentationHint.lowercase()
    return scopes.find { it.name.lowercase() == scopePresentationHintLowercase }
  }

  private suspend fun getScopes(frame: LLFrame?): Array<Scope> {
    // The frame must be a CidrDapFrame. Null or any other type throws here.
    return getScopes((frame as CidrDapFrame).id)
  }

  private suspend fun getScopes(frameId: Int): Array<Scope> {
    return server.scopes(ScopesArguments().also { it.frameId = frameId }).await().scopes
  }

  internal fun queryVariables(variablesReference: Int): CompletableFuture<VariablesResponse> {
    return server.variables(VariablesArguments().also { it.variablesReference = variablesReference })
  }

  internal fun <T> cancelFutureIfAllowed(future: CompletableFuture<T>) {
    // Without cancellation support the request is left to finish.
    if (supportsCommandCancellation()) {
      future.cancel(true)
    }
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getData(value: LLValue): LLValueData {
    return LLValueData(
      (value as CidrDapValue).value,
      null,
      false,
      value.variablesReference > 0,
      false
    )
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getDescription(value: LLValue, maxLength: Int): String? {
    return null
  }

  @Throws(ExecutionException::class, DebuggerCommandException::class)
  override fun getChildrenCount(value: LLValue): Int? {
    return (value as CidrDapValue).childrenCount
  }
}
