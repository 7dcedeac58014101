// Stand-in for the host platform's debug profile settings tree: the values a profile is stored as (a JSON-like tree).
package com.intellij.cidr.debugger.profiles

sealed class SettingsValue {
  object NullValue : SettingsValue()

  data class BooleanValue(val value: Boolean) : SettingsValue()

  data class NumberValue(val value: Number) : SettingsValue()

  data class StringValue(val value: String) : SettingsValue()

  data class ListValue(val values: List<SettingsValue>) : SettingsValue()

  data class MapValue(val values: Map<String, SettingsValue>) : SettingsValue()
}
