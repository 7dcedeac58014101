// Stand-in for the host platform's ProjectActivity: suspending work run once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project): Unit?
}
