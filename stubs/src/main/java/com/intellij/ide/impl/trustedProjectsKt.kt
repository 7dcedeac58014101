// Stand-in for the host platform's trusted-project Kotlin helpers.
@file:JvmName("TrustedProjectsKt")

package com.intellij.ide.impl

import com.intellij.openapi.project.Project

fun Project.setTrusted(value: Boolean) = TrustedProjects.setTrusted(this, value)

/**
 * Asks whether an untrusted project may be loaded; no one can be asked here, so the answer is
 * whether the project is trusted already.
 */
fun confirmLoadingUntrustedProject(project: Project, title: String, message: String, trustButtonText: String, distrustButtonText: String): Boolean =
  TrustedProjects.isTrusted(project)
