/*
 * Walks a module map graph from one starting module and passes each reachable, allowed module to a
 * processor. Producer coroutines inside runBlocking send modules into a bounded channel, and the
 * caller's loop consumes them. The shared processedModules set in state lets each module be sent
 * at most once. The channel closes when the producer tree finishes, and a false from the processor
 * cancels it.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.util.Processor
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol
import com.jetbrains.cidr.lang.util.events.CidrEventSpan
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Suppress("UnstableApiUsage")
private class ProcessingContext(
  val state: ModuleMapWalker.ProcessingState,
  private val recursive: Boolean = true,
  private val visitInferredModules: Boolean = true,
  private val visitExportedModules: Boolean = true,
  val processor: Processor<ModuleMapModuleSymbol>
) {
  val moduleMapResolveService = ModuleMapResolveService.getInstance(state.configuration.project)

  @OptIn(ExperimentalStdlibApi::class)
  fun doProcess(initialModule: ModuleMapModuleSymbol): Boolean = runBlocking {
    CidrEventSpan("moduleMap", "processingModules", initialModule.qualifiedName).use {
      // With capacity 256, senders suspend once the consumer falls that far behind.
      val channel = Channel<ModuleMapModuleSymbol>(256)
      val visitingJob = launch {
        getModules(initialModule, channel, this)
      }
      // A job completes only after its child coroutines, so the channel closes once every launched
      // traversal has finished.
      visitingJob.invokeOnCompletion {
        channel.close()
      }

      while (true) {
        val symbol = channel.receiveOrNull() ?: break
        if (!processor.process(symbol)) {
          // Cancelling the producer job also cancels every traversal launched from its scope.
          visitingJob.cancel()
          return@use false
        }
      }
      return@use true
    }
  }

  private suspend fun getModules(module: ModuleMapModuleSymbol, channel: Channel<ModuleMapModuleSymbol>, scope: CoroutineScope) {
    // The add both checks for duplicates and records the module, so a module already seen stops
    // here.
    if (!(module.qualifiedName in AllowedModules.allowedModules && state.processedModules.add(module))) return
    channel.send(module)

    // Explicit submodules are never followed; inferred ones are followed only when
    // visitInferredModules is set.
    val subModules = module.subModules.values.filter { !it.isExplicit && (visitInferredModules || !it.isInferred) }
    sendOrEnqueue(subModules, channel, scope)
    if (!visitExportedModules) return
    for (exportedModuleName in module.exportModules) {
      // A "*" export stands for all of the module's dependencies, which are resolved in their own
      // coroutine.
      if (exportedModuleName == "*") {
        if (visitInferredModules) {
          scope.launch {
            val dependencies = moduleMapResolveService.getModuleDependencies(module, state.configuration)
            try {
              sendOrEnqueue(dependencies, channel, this)
            } catch (_: CancellationException) {
            }
          }
        }
        continue
      }

      val localModule = findLocalModule(exportedModuleName, module) ?: continue
      sendOrEnqueue(listOf(localModule), channel, scope)
    }
  }

  private suspend fun sendOrEnqueue(modules: Collection<ModuleMapModuleSymbol>, channel: Channel<ModuleMapModuleSymbol>, scope: CoroutineScope) {
    // In recursive mode each module starts its own traversal; otherwise only these modules are
    // sent, after the same allow and duplicate checks.
    if (recursive) {
      for (module in modules) {
        scope.launch { getModules(module, channel, scope) }
      }
    } else {
      modules
        .filter { it.qualifiedName in AllowedModules.allowedModules }
        .filter { state.processedModules.add(it) }
        .forEach { channel.send(it) }
    }
  }

  /**
   * Checks the context module's submodules, then each ancestor's in turn, returning the nearest
   * match or null.
   */
  private fun findLocalModule(moduleName: String, moduleContext: ModuleMapModuleSymbol?): ModuleMapModuleSymbol? {
    var currentModule: ModuleMapModuleSymbol? = moduleContext
    while (currentModule != null) {
      currentModule.findSubModule(moduleName)?.let {
        return it
      }
      currentModule = currentModule.parent
    }
    return null
  }
}
