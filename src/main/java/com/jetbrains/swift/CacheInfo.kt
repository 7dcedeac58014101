/*
 * Writes the Swift resolve serializer version into "resolve_serializer_version.txt" under a given
 * path. As a Task it needs no setup and builds nothing.
 */
package com.jetbrains.swift

import com.intellij.openapi.project.Project
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveSerializer
import java.io.File
import kotlin.io.use

internal object CacheInfo : Task {
    override fun configure() = Unit

    override fun buildCache(targetDir: File, project: Project) {
    }

    fun dumpInfo(targetPath: String) {
        val targetDir = File(targetPath)

        // The return value is ignored, so a directory that already exists is fine.
        targetDir.mkdirs()
        File(targetDir, "resolve_serializer_version.txt").writer().buffered().use {
            it.write(SwiftCachedResolveSerializer.VERSION.toString())
        }
    }
}
