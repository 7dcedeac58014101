package com.jetbrains.cidr.ui

import com.jetbrains.cidr.execution.CidrBuildConfiguration

/**
 * Shows a build configuration by its name.
 */
class BuildConfigurationPrinter : BaseItemPrinter<CidrBuildConfiguration>(filterByClass(CidrBuildConfiguration::class.java)) {
  override fun convertValue(item: CidrBuildConfiguration, state: ItemState): Any? = item.name
}
