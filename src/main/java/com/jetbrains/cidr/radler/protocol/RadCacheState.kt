package com.jetbrains.cidr.radler.protocol

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.cppCacheState
import com.jetbrains.rider.projectView.solution

/**
 * The state of the backend's symbol cache: idle or busy, and whether its first update after the
 * project opened has finished (the first time it became idle).
 */
@Service(Service.Level.PROJECT)
class RadCacheState(private val project: Project) {
  @Volatile
  private var initialUpdateFinished = false

  init {
    project.solution.cppCacheState.isIdle.advise(project.lifetime) { idle ->
      if (idle) initialUpdateFinished = true
    }
  }

  fun isIdle(): Boolean = project.solution.cppCacheState.isIdle.hasTrueValue

  fun isInitialUpdateFinished(): Boolean = initialUpdateFinished

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RadCacheState = project.getService(RadCacheState::class.java)
  }
}
