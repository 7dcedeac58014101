/*
 * Reports Swift support as enabled for every project.
 */
package com.jetbrains.swift

import com.intellij.openapi.project.Project

class AppcodeSwiftSupportProvider : SwiftSupportProvider {
  override fun isSwiftEnabled(project: Project) = true
}
