// Stand-in for the host's generated C++ project model of the backend protocol.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty

enum class DummyFileState {
  Yes,
  No,
  Unknown
}

class CppProjectModel {
  val loaded: IOptProperty<Boolean> = OptProperty()
  val isDummyFile: RdCall<String, DummyFileState> = RdCall()
}

val Solution.cppProjectModel: CppProjectModel
  get() = getOrCreateExtension("cppProjectModel") { CppProjectModel() }
