/*
 * Creates a PrebuildCache for the project using the manager's newHeaderTracker. Neither the apply
 * parameter nor intermediatesDir affects the result.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.openapi.project.Project
import java.io.File
import java.util.function.Function

class PrebuildCacheFactory3(private val manager: PrebuildManager, private val intermediatesDir: File, private val project: Project) : Function<File?, PrebuildManager.PrebuildCache> {
    override fun apply(it: File?): PrebuildManager.PrebuildCache = PrebuildManager.PrebuildCache(project, manager.newHeaderTracker)
    
}
