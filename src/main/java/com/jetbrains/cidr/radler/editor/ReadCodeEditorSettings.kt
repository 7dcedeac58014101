/*
 * Looks up the project's CppBackendCodeEditorSettings instance and exposes it as a suspend
 * function.
 */
package com.jetbrains.cidr.radler.editor

import com.intellij.openapi.project.Project
import com.jetbrains.rider.cpp.CppBackendCodeEditorSettings

internal suspend fun readCodeEditorSettings(project: Project): CppBackendCodeEditorSettings =
  CppBackendCodeEditorSettings.getInstance(project)
