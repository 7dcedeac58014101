// Stand-in for the host platform's trusted-project Kotlin helpers.
@file:JvmName("TrustedProjectsKt")

package com.intellij.ide.impl

import com.intellij.openapi.project.Project

fun Project.setTrusted(value: Boolean) = TrustedProjects.setTrusted(this, value)
