/*
 * This pairs an index with the profile info at that index; an out-of-range index throws.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import kotlin.Pair

private class IndexToProfileInfo(private val profileInfos: List<CMakeProfileInfo>) : (Int) -> Pair<Int, CMakeProfileInfo> {
  override fun invoke(index: Int): Pair<Int, CMakeProfileInfo> {
    return index to profileInfos[index]
  }
}
