// Stand-in for the host platform's InitProjectActivity: suspending work run while a project is being opened.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface InitProjectActivity {
  suspend fun run(project: Project)
}
