package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.util.events.CidrEventSpan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Handles modules processing within module map or other modules.
 * Works with go and cancellations of those jobs using suspend functions, coroutines and channels.
 */
internal class ProcessingContext(
    internal val state: ModuleMapWalker.ProcessingState,
    private val recursive: Boolean = true,
    private val visitInferredModules: Boolean = true,
    private val visitExportedModules: Boolean = true,
    internal val processor: (ModuleMapSymbol) -> Boolean,
) {
    /**
     * Launches processing.
     * It creates channel where modules will go and coroutine with scope to execute it
     * Channel is being consumed within runBlocking so we don't have to worry about it
     *
     * @param initialModule entry point for processing
     * @return result of processing: `true` if it finished successfully, `false` otherwise
     */
    fun doProcess(initialModule: ModuleMapSymbol): Boolean = runBlocking {
        val span = CidrEventSpan("moduleMap", "processingModules", initialModule.qualifiedName)
        span.use {
            // Capacity 256 lets producers run ahead of the consumer; when full, send suspends
            // until the processor takes elements.
            val modules = Channel<ModuleMapSymbol>(256)
            val job = launch {
                getModules(initialModule, modules, this)
            }
            // The channel is only closed when the producer job and every coroutine launched in its
            // scope finish; without this the consuming loop below would wait forever.
            job.invokeOnCompletion { modules.close() }
            // If 'processor' returns false then the producing job is cancelled
            for (element in modules) {
                if (!processor(element)) {
                    // Cancelling the job also cancels every child coroutine launched in its scope,
                    // so no further modules are produced once the processor stops.
                    job.cancel()
                    return@use false
                }
            }
            true
        }
    }

    /**
     * Consumes `module` and processes it by putting into channel modules to be processed in current or future.
     * It recursively start to process the same function for all modules which were put into given channel while processing given `module`.
     *
     * @param module container of modules which will be processed one by one
     * @param channel contains either initial modules or sub-modules for processing
     */
    internal suspend fun getModules(module: ModuleMapSymbol, channel: Channel<ModuleMapSymbol>, scope: CoroutineScope) {
        // Skip modules that are not allowed or were already processed
        if (!AllowedModules.allowedModules.contains(module.qualifiedName) || !state.processedModules.add(module)) {
            return
        }

        // Send module and subModules to channel to be consumed
        channel.send(module)
        // Explicit sub-modules are never visited; inferred ones only when visitInferredModules is
        // set.
        val subModules = module.subModules.values
            .filter { it.isExplicit.not() && (visitInferredModules || it.isInferred.not()) }
        sendOrEnqueue(subModules, channel, scope)

        // Exports are skipped entirely here, including wildcard dependencies.
        if (visitExportedModules.not()) return

        // Handle all exported modules
        for (exportedModule in module.exportModules) {
            // Process all dependencies of the module if export contains wildcard
            if (exportedModule == "*") {
                if (visitInferredModules) {
                    // Dependencies are resolved in a separate coroutine so a slow lookup does not
                    // hold up the rest of this module's exports.
                    scope.launch {
                        val deps = module.getDependencies(state.configuration)
                        try {
                            sendOrEnqueue(deps, channel, this)
                        } catch (e: CancellationException) {
                            // Cancellation of the processing is ignored here
                        }

                    }
                }
                continue
            }

            // The name of exported module is specified
            val subModule = findLocalModule(exportedModule, module)
            // A name with no matching local module is ignored.
            subModule?.let { sendOrEnqueue(listOf(it), channel, scope) }
        }
    }

    /**
     * Sends or post modules for processing according to our constraints.
     * @param modules for processing
     * @param channel contains either initial modules or sub-modules for processing
     * @param scope for launching processing coroutines
     */
    internal suspend fun sendOrEnqueue(modules: Collection<ModuleMapSymbol>, channel: Channel<ModuleMapSymbol>, scope: CoroutineScope) {
        if (recursive) {
            // Process all modules of this level asynchronously
            for (element in modules) {
                // Each module is walked in its own child coroutine of the shared scope, so the
                // root job only completes after all of them.
                scope.launch {
                    getModules(element, channel, scope)
                }
            }
        } else {
            // Non-recursive mode applies the same allow and duplicate checks inline and sends
            // directly, so nested sub-modules of these modules are never walked.
            modules
                .filter { AllowedModules.allowedModules.contains(it.qualifiedName) }
                .filter { state.processedModules.add(it) }
                .forEach { channel.send(it) }
        }
    }

    /**
     * Finds module locally. Checks sub-modules of the module if `moduleContext` is specified and goes up via parents.
     *
     * @param moduleName name of the module we want to find
     * @param moduleContext tries to search within context module its sub-modules and its parent sub-modules
     * @return module with the given name if exists, otherwise null
     */
    private fun findLocalModule(moduleName: String, moduleContext: ModuleMapSymbol?): ModuleMapSymbol? {
        // A null context yields null immediately.
        var currentModule: ModuleMapSymbol? = moduleContext ?: return null
        while (currentModule != null) {
            // Find sub-module by its name
            val foundDirectSubModule = currentModule.findSubModule(moduleName)

            // Return the first match found while going up the parents
            if (foundDirectSubModule != null) {
                return foundDirectSubModule
            }
            // Search widens one parent at a time, so the nearest enclosing match wins.
            currentModule = currentModule.parent
        }
        return null
    }
}
