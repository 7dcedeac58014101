package com.jetbrains.cidr.lang.symbols.symtable.building

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Told when the symbols of a project have been built.
 */
interface OCSymbolBuildingListener {
  fun symbolBuildingFinished(project: Project)

  companion object {
    @Topic.ProjectLevel
    @JvmField
    val TOPIC: Topic<OCSymbolBuildingListener> = Topic.create("OC symbol building", OCSymbolBuildingListener::class.java)
  }
}
