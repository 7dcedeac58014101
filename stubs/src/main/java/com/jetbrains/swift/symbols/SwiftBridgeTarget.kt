// Stand-in for the Swift language engine's SwiftBridgeTarget: a build target whose Swift module the bridging code of another
// target sees.
package com.jetbrains.swift.symbols

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftModule

interface SwiftBridgeTarget {
  /** The target's module in a configuration like the given one. */
  fun getTargetModule(configuration: OCResolveConfiguration): SwiftModule?
}
