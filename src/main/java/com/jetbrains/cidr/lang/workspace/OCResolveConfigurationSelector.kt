package com.jetbrains.cidr.lang.workspace

/**
 * Finds, among other resolve configurations, the one closest to a given configuration.
 */
object OCResolveConfigurationSelector {
  /**
   * The candidate with the same name (another variant of the configuration), else the one with the same variant, else
   * null.
   */
  @JvmStatic
  fun findClosestConfiguration(configuration: OCResolveConfiguration,
                               candidates: Collection<OCResolveConfiguration>): OCResolveConfiguration? {
    return candidates.firstOrNull { it.name == configuration.name }
           ?: configuration.variant?.let { variant -> candidates.firstOrNull { it.variant == variant } }
  }
}
