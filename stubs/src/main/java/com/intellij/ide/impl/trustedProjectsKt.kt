// Stand-in for the host platform's trusted-project Kotlin helpers.
@file:JvmName("TrustedProjectsKt")

package com.intellij.ide.impl

import com.intellij.openapi.project.Project

fun Project.setTrusted(value: Boolean) = TrustedProjects.setTrusted(this, value)

/**
 * Asks whether an untrusted project may be loaded; the dialog is answered as its default button, the trust one,
 * which makes the project trusted.
 */
fun confirmLoadingUntrustedProject(project: Project, title: String, message: String, trustButtonText: String, distrustButtonText: String): Boolean {
  if (!TrustedProjects.isTrusted(project)) project.setTrusted(true)
  return true
}
