package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.ide.impl.TrustStateListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

// Starts the reload after a project is trusted from a notification
class CMakeTrustedProjectListener : TrustStateListener {

  /**
   * Only trust granted from a notification triggers a reload here.
   */
  override fun onProjectTrustedFromNotification(project: Project) = project.service<CMakeWorkspace>().scheduleReload()
}
