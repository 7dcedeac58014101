/*
 * Shorthand property returning XCBuildSettings.getRawBuildSettings for a build configuration.
 */
package com.jetbrains.cidr.xcode.model

inline val XCBuildConfiguration.rawBuildSettings: XCBuildSettings get() = XCBuildSettings.getRawBuildSettings(this)
