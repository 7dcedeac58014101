/*
 * Exposes a Swift package reference's repositoryURL string, possibly null, and its requirement
 * dictionary, empty when absent.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

class XCRemoteSwiftPackageReference(
  projectFile: PBXProjectFile
) : PBXReference(projectFile) {

  val repositoryURL: String? get() = getString("repositoryURL")
  val requirement: Dictionary get() = getDictionary("requirement", Dictionary.EMPTY_DICTIONARY)
}
