/*
 * One logger for SwiftPM code, whose category is this object's package name.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.diagnostic.Logger

object SwiftPackageManagerLog {
  val LOG: Logger = Logger.getInstance(SwiftPackageManagerLog::class.java.`package`.name)
}
