// Stand-in for the host's rider OptionsUtilsHost: which settings layer the backend options are written to.
package com.jetbrains.rider.settings

object OptionsUtilsHost {
  const val lowPriorityIdeaSettingsLayer: String = "LowPriorityIdeaSettings"

  private var allowManageLayer: Boolean = true
  private var layer: String? = null
  private var allowSchemeSupport: Boolean = false

  @JvmStatic
  fun setAllowManageLayer(value: Boolean) {
    allowManageLayer = value
  }

  @JvmStatic
  fun isAllowManageLayer(): Boolean = allowManageLayer

  @JvmStatic
  fun setLayer(value: String) {
    layer = value
  }

  @JvmStatic
  fun getLayer(): String? = layer

  @JvmStatic
  fun setAllowSchemeSupport(value: Boolean) {
    allowSchemeSupport = value
  }

  @JvmStatic
  fun isAllowSchemeSupport(): Boolean = allowSchemeSupport
}
