// Stand-in for the host profiler's ProfilerToolWindowManager: the profiler tool window of a project and its process tabs.
package com.intellij.profiler

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProfilerToolWindowManager private constructor() {
  /** The profiler processes shown as tabs, in the order they were added. */
  val processTabs: MutableList<ProfilerProcess<*>> = CopyOnWriteArrayList()

  fun addProfilerProcessTab(process: ProfilerProcess<*>) {
    processTabs.add(process)
  }

  companion object {
    private val KEY = Key.create<ProfilerToolWindowManager>("ProfilerToolWindowManager")

    @JvmStatic
    fun getInstance(project: Project): ProfilerToolWindowManager = synchronized(KEY) {
      project.getUserData(KEY) ?: ProfilerToolWindowManager().also { project.putUserData(KEY, it) }
    }
  }
}
