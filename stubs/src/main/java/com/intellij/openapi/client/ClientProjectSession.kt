// Stand-in for the host platform's ClientProjectSession: the session of one client on a project.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

interface ClientProjectSession {
  val project: Project
}
