package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.util.events.CidrEventSpan
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Visits a module and what it brings in: its non-explicit submodules (inferred ones only with
 * visitInferred), submodules deeper down only when recursive, and, with visitExportedModules, the
 * modules it exports ("*" exports all its dependencies, as their top-level modules when
 * replaceDependenciesWithTopLevel). Each allowed module reaches the processor once; the walk stops
 * when the processor answers false.
 */
class ModuleMapWalker(
    private val configuration: OCResolveConfiguration,
    private val recursive: Boolean,
    private val visitInferred: Boolean,
    private val visitExportedModules: Boolean,
    private val replaceDependenciesWithTopLevel: Boolean,
    private val processor: (ModuleMapSymbol) -> Boolean,
) {
    class ProcessingState(val configuration: OCResolveConfiguration) {
        val processedModules: MutableSet<ModuleMapSymbol> = ConcurrentHashMap.newKeySet()
    }

    private val state = ProcessingState(configuration)

    /** Walks the module of this name in the configuration's module maps; an unknown name visits nothing. */
    fun walk(moduleName: QualifiedName): Boolean {
        val module = ModuleMapManager.getInstance(configuration.project).cacheFor(configuration).findModule(moduleName.toString())
        return module == null || walk(module)
    }

    fun walk(module: ModuleMapSymbol): Boolean = runBlocking {
        CidrEventSpan("moduleMap", "processingModules", cheapPresentation(module)).use {
            if (replaceDependenciesWithTopLevel) {
                ModuleMapLog.LOG.assertTrue(
                    module.isRootOrExplicit,
                    "Please pass only top level modules in replaceDependenciesWithTopLevel mode. Passed module: ${module.moduleName}"
                )
            }

            // Bounded buffer of 256 lets the producer run ahead of the processor without
            // collecting every module first.
            val modules = Channel<ModuleMapSymbol>(256)

            val job = launch {
                getModules(module, modules, this)
            }

            // Closing the channel once the producer finishes ends the receive loop below
            job.invokeOnCompletion {
                modules.close()
            }

            // Yields null once the channel is closed.
            var symbol = modules.receiveCatching().getOrNull()

            while (symbol != null) {
                if (!processor(symbol)) {
                    // Cancel the producer on early exit: runBlocking waits for its children, and a
                    // producer suspended on a full channel with no receiver would never finish.
                    job.cancel()
                    return@use false
                }

                symbol = modules.receiveCatching().getOrNull()
            }

            true
        }
    }

    private fun cheapPresentation(module: ModuleMapSymbol): String = module.qualifiedName

    private suspend fun getModules(module: ModuleMapSymbol, channel: Channel<ModuleMapSymbol>, scope: CoroutineScope) {
        if (!AllowedModules.allowedModules.contains(module.qualifiedName) || !state.processedModules.add(module)) return
        channel.send(module)
        val subModules = module.subModules.values.filter { !it.isExplicit && (visitInferred || !it.isInferred) }
        sendOrEnqueue(subModules, channel, scope)
        if (!visitExportedModules) return
        for (exported in module.exportModules) {
            val modules =
                if (exported == "*") module.getDependencies(configuration).let { deps ->
                    if (replaceDependenciesWithTopLevel) deps.map { it.rootModule }.distinct() else deps
                }
                else listOfNotNull(findLocalModule(exported, module))
            sendOrEnqueue(modules, channel, scope)
        }
    }

    private suspend fun sendOrEnqueue(modules: Collection<ModuleMapSymbol>, channel: Channel<ModuleMapSymbol>, scope: CoroutineScope) {
        for (module in modules) {
            if (recursive) scope.launch { getModules(module, channel, scope) }
            else if (AllowedModules.allowedModules.contains(module.qualifiedName) && state.processedModules.add(module)) channel.send(module)
        }
    }

    /** The named module among the submodules of the module or of its parents, nearest first. */
    private fun findLocalModule(name: String, context: ModuleMapSymbol): ModuleMapSymbol? =
        generateSequence(context) { it.parent }.firstNotNullOfOrNull { it.findSubModule(name) }
}
