// Stand-in for the host's generated C++ project model of the backend protocol.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class DummyFileState {
  Yes,
  No,
  Unknown
}

class CppProjectModel {
  val loaded: IOptProperty<Boolean> = OptProperty()
  val isDummyFile: RdCall<String, DummyFileState> = RdCall()

  /** Source path to the toolset it is compiled with. */
  val sourceFiles: MutableMap<String, CustomToolsetSettings> = java.util.concurrent.ConcurrentHashMap()
  val headerFiles: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  /** The toolset of files that have none of their own. */
  val fallback: Property<CustomToolsetSettings?> = Property(null)
  val name: Property<String> = Property("")
  val basePath: Property<String> = Property("")
  /** Fired when the backend is to reread the model. */
  val mustReload: Signal<Unit> = Signal()
}

val Solution.cppProjectModel: CppProjectModel
  get() = getOrCreateExtension("cppProjectModel") { CppProjectModel() }
