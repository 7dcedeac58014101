/*
 * Turns a remote Swift package reference into a descriptor holding its repository URL and the
 * requirement entries whose values are strings.
 */
package com.jetbrains.cidr.swiftpm.project

import com.jetbrains.cidr.xcode.model.XCRemoteSwiftPackageReference

data class RemoteSwiftPackageDependencyDescriptor(
  val url: String,
  val requirement: Map<String, String>,
) {
  companion object {
    @JvmStatic
    fun create(reference: XCRemoteSwiftPackageReference): RemoteSwiftPackageDependencyDescriptor? {
      // Returns null when the reference has no repository URL; requirement values that are not
      // strings are dropped rather than converted.
      return reference.repositoryURL?.let {
        RemoteSwiftPackageDependencyDescriptor(it, reference.requirement.asIterable().associate {
          it.key to it.value
        }.filterValues {
          it is String
        }.mapValues {
          it.value as String
        })
      }
    }
  }
}
