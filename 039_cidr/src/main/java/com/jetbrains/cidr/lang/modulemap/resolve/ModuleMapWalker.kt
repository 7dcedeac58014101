package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.util.events.CidrEventSpan
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ModuleMapWalker {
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
}
