// Stand-in for the host's project lifetime: a lifetime that ends when the project is disposed.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.Collections
import java.util.WeakHashMap

private val lifetimes: MutableMap<Project, Lifetime> = Collections.synchronizedMap(WeakHashMap())

val Project.lifetime: Lifetime
  get() = lifetimes.getOrPut(this) { createLifetime() }
