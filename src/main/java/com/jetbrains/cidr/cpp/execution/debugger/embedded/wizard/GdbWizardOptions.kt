/*
 * Wizard state held as a BaseState. Delegated properties are serialized, while @Transient fields
 * exist only while the wizard runs.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.Transient
import com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType
import javax.swing.tree.DefaultMutableTreeNode

class GdbWizardOptions : BaseState() {
  var interfaceType by enum(TransportInterface.SWD)
  /**
   * The predicate marks an empty string as the default value.
   */
  var frequency by property("") { it == "" }
  var debugProbe by property("") { it == "" }

  var remotePort by property("") { it == "" }
  var gdbserverLocations by map<String, String>()
  var resetStrategy by enum(ResetStrategy.DEFAULT)
  var targetValue by property("") { it == "" }
  var downloadType by enum(DownloadType.UPDATED_ONLY)

  var selectedDeviceName by property("") { it == "" }

  @Transient
  var configurationName: String = ""

  @Transient
  var selectedDevice: Device? = null
    set(value) {
      // Keeps the serialized selectedDeviceName in step with the transient Device; null stores an
      // empty name.
      field = value
      selectedDeviceName = value?.mcuName ?: ""
    }

  @Transient
  var devicesTree: DefaultMutableTreeNode = DefaultMutableTreeNode()

  @Transient
  lateinit var stTools: StToolsPaths

  companion object {
    enum class TransportInterface {
      JTAG, SWD
    }
  }


}
