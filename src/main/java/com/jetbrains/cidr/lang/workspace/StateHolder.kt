/*
 * Combines per-workspace states into one view: an ordered map from configuration unique id to
 * configuration, a list of the same configurations, and a query that runs across every workspace's
 * SourceLookup. Construction throws IllegalStateException when two configurations share an id.
 */
package com.jetbrains.cidr.lang.workspace

import com.google.common.collect.ImmutableMap
import java.util.Collections

class StateHolder private constructor(val workspaceStates: Map<String, WorkspaceStateHolder>) {
  companion object {
    val EMPTY = StateHolder(ImmutableMap.of())

    internal fun newStateWith(workspaceStates: Map<String, WorkspaceStateHolder>): StateHolder =
      StateHolder(Collections.unmodifiableMap(workspaceStates))

    /**
     * Keeps the first configuration for an id; the message is built only on conflict, so
     * conflictingConfig is non-null there.
     */
    private fun MutableMap<String, OCResolveConfigurationImpl>.checkAndAdd(configuration: OCResolveConfigurationImpl) {
      val conflictingConfig = putIfAbsent(configuration.uniqueId, configuration)

      check(conflictingConfig == null) {
        "Conflicting resolve configurations with same id from different model sources. " +
        "First seen <${conflictingConfig!!.displayName}>, " +
        "discarded <${configuration.displayName}>."
      }
    }
  }

  val configurationIds: Map<String, OCResolveConfigurationImpl>
  val configurations: List<OCResolveConfigurationImpl>

  init {
    // Presizes the map with the total configuration count across all workspaces.
    val expectedLookupSize =
      workspaceStates.values.fold(initial = 0) { acc, v -> acc + v.configurations.size }

    val configurationIds = LinkedHashMap<String, OCResolveConfigurationImpl>(expectedLookupSize)

    workspaceStates.values.forEach { workspaceState ->
      workspaceState.configurations.forEach { configuration ->
        configurationIds.checkAndAdd(configuration)
      }
    }

    this.configurationIds = Collections.unmodifiableMap(configurationIds)
    // Order follows workspace iteration, then each workspace's own configuration order.
    this.configurations = Collections.unmodifiableList(this.configurationIds.values.toList())
  }

  /**
   * For lookup results null, [a] and [b, c] the result is [a, b, c]; if all are null it is an
   * empty list, and a single non-null result is returned as is.
   */
  inline fun configurationsFor(lookup: (SourceLookup).() -> List<OCResolveConfigurationImpl>?): List<OCResolveConfigurationImpl> {
    val accumulated = workspaceStates.values.fold<WorkspaceStateHolder, List<OCResolveConfigurationImpl>?>(null) { acc, v ->
      when (val next = lookup(v.lookup)) {
        null -> acc
        else -> acc?.plus(next) ?: next
      }
    }

    return accumulated ?: emptyList()
  }
}
