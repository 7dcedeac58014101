// Stand-in for the host's rider project protocol: the protocol of the project's solution.
package com.jetbrains.rider.protocol

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rider.projectView.solution

val Project.protocol: IProtocol
  get() = solution.protocol
