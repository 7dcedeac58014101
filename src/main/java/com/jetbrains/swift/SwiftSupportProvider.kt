package com.jetbrains.swift

import com.intellij.openapi.project.Project

/**
 * Tells whether Swift support is on for a project.
 */
interface SwiftSupportProvider {
  fun isSwiftEnabled(project: Project): Boolean
}
