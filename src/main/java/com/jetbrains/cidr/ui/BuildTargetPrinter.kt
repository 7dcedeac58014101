package com.jetbrains.cidr.ui

import com.jetbrains.cidr.execution.CidrBuildTarget

/**
 * Shows a build target with its icon and name; when the targets come from several projects, the
 * project's name follows in gray so targets of the same name can be told apart.
 */
class BuildTargetPrinter(private val hasTargetsInSeveralProjects: Boolean) :
  BaseItemPrinter<CidrBuildTarget<*>>(filterByClass(CidrBuildTarget::class.java)) {

  override fun convertValue(item: CidrBuildTarget<*>, state: ItemState): Any? = item.name

  override fun ComponentRenderer.renderValue(value: CidrBuildTarget<*>, state: ItemState) {
    icon = value.icon
    appendValue(convertValue(value, state), state)
    if (hasTargetsInSeveralProjects) appendGrayed(" (${value.projectName})", state)
  }
}
