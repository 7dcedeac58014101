// Stand-in for the host's generated rd C++ include graph model: which source files include a header.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.Solution

class CppIncludeGraphModel {
  /** Project model entity id of a header to the ids of the source files that include it. */
  val collectHeaderRoots: RdCall<Int, List<Int>> = RdCall()
}

val Solution.cppIncludeGraph: CppIncludeGraphModel
  get() = getOrCreateExtension("cppIncludeGraph") { CppIncludeGraphModel() }
