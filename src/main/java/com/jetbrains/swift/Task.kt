/*
 * A cache-building step: configure sets up global state, and buildCache writes output for a
 * project.
 */
package com.jetbrains.swift

import com.intellij.openapi.project.Project
import java.io.File

internal interface Task {
    fun configure()
    fun buildCache(targetDir: File, project: Project)
}
