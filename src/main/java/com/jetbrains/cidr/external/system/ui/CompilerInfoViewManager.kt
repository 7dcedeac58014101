package com.jetbrains.cidr.external.system.ui

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/**
 * The view of the compiler info collection runs: the events of each run, by the run's id.
 */
@Service(Service.Level.PROJECT)
class CompilerInfoViewManager(private val project: Project) : Disposable {
  private val myEvents = LinkedHashMap<Any, MutableList<BuildEvent>>()

  fun onEvent(buildId: Any, event: BuildEvent) {
    synchronized(myEvents) {
      myEvents.getOrPut(buildId) { mutableListOf() }.add(event)
    }
  }

  fun getEvents(buildId: Any): List<BuildEvent> = synchronized(myEvents) { myEvents[buildId]?.toList() ?: emptyList() }

  override fun dispose() {
    synchronized(myEvents) { myEvents.clear() }
  }
}
