package com.jetbrains.cidr.packagemanager.vcpkg.manifest

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.parallel.FileInMemoryModificatorJson
import java.nio.file.Path

/**
 * The vcpkg.json of the project in memory; a missing file is created with an empty dependency list.
 */
internal class VcpkgManifestJsonModificator(project: Project, path: Path) : FileInMemoryModificatorJson(project, path) {
  override fun defaultContains(indicator: ProgressIndicator): ObjectNode? =
    getObjectMapper().createObjectNode().apply { putArray("dependencies") }
}
