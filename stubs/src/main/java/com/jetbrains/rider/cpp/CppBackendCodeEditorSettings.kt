// Stand-in for the host's rider CppBackendCodeEditorSettings: the project's C++ editor settings kept for the backend.
package com.jetbrains.rider.cpp

import com.intellij.openapi.project.Project

class CppBackendCodeEditorSettings(val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): CppBackendCodeEditorSettings =
      project.getService(CppBackendCodeEditorSettings::class.java) ?: CppBackendCodeEditorSettings(project)
  }
}
