/*
 * Returns the registry only after its initial refresh future completes, suspending the caller
 * until then.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import kotlinx.coroutines.future.await

object SimulatorsRegistryExt {
  suspend fun getInstanceAndWaitLoaded(): SimulatorsRegistry {
    val registry = SimulatorsRegistry.getInstance()
    registry.initRefreshFuture.await()
    return registry
  }
}
