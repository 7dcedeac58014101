// Stand-in for the host platform's XDebugSession, its members that Kotlin sessions override as properties
// (the project, the debug process, the environment); XDebugSession extends it with the rest.
package com.intellij.xdebugger

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

interface XDebugSessionProperties {
  val project: Project

  val debugProcess: XDebugProcess

  /** The environment the session was started in; none unless a session keeps it. */
  val executionEnvironment: ExecutionEnvironment?
    get() = null
}
