package com.jetbrains.cidr.meson

import com.intellij.openapi.externalSystem.model.ProjectSystemId

/**
 * The external system id under which Meson projects are linked, reloaded and built.
 */
@JvmField
val ID: ProjectSystemId = ProjectSystemId("Meson", "Meson")

fun getID(): ProjectSystemId = ID
