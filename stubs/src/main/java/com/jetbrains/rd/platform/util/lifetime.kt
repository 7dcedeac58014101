// Stand-in for the host's rd platform project lifetime (the same lifetime as com.intellij.openapi.rd.util's).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.intellij.openapi.rd.util.lifetime as projectLifetime

val Project.lifetime: Lifetime
  get() = projectLifetime
