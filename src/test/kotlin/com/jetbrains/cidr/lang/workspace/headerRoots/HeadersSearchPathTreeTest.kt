/*
 * Checks that HeadersSearchPathTree.addSearchPathsCompacting keeps paths in the order given but
 * drops any path that an earlier path of the same kind covers.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath.Kind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HeadersSearchPathTreeTest {
  private fun HeadersSearchPath.show() = "$kind:$path" + if (isRecursive) "/**" else ""

  @Test
  fun `keeps search order and leaves out paths an earlier one of the same kind covers`() {
    val tree = HeadersSearchPathTree()
    tree.addSearchPathsCompacting(listOf(
      HeadersSearchPath("/p/include", false, Kind.USER),
      HeadersSearchPath("/p/include/", false, Kind.USER),
      HeadersSearchPath("/p/include", false, Kind.SYSTEM),
      HeadersSearchPath("/p/include", true, Kind.USER),
      HeadersSearchPath("/p/include/sub", false, Kind.USER),
      HeadersSearchPath("/p/include-other", false, Kind.USER)))

    // Six inputs leave three. The USER /p/include slot keeps its first position but ends up
    // recursive. The trailing-slash copy and /sub are gone. SYSTEM stays because its kind differs.
    // /p/include-other survives because it is a sibling, not a child.
    assertEquals(listOf("USER:/p/include/**", "SYSTEM:/p/include", "USER:/p/include-other"), tree.compactedPaths.map { it.show() })
  }
}
