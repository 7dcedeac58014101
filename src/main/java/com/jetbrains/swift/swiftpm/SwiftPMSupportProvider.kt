/*
 * Enables Swift support only when the project's Swift Package Manager workspace reports a Swift
 * package project.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.project.Project
import com.jetbrains.swift.SwiftSupportProvider

class SwiftPMSupportProvider : SwiftSupportProvider {

  override fun isSwiftEnabled(project: Project): Boolean = SwiftPackageManagerWorkspace.getInstance(project).hasSwiftPackageProject()
}
