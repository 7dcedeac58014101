package com.jetbrains.cidr.packagemanager.vcpkg

/**
 * A port version as vcpkg writes it, in one of its version schemes: dotted numbers (relaxed or
 * semantic, e.g. "1.2.13" or "3.0.0-rc1"), a date ("2023-04-15" or "2023-04-15.1"), or any other
 * text.
 */
sealed class VCPKGVersion {
  abstract val text: String

  override fun toString(): String = text

  data class VCPKGNumericVersion(override val text: String) : VCPKGVersion()

  data class VCPKGDateVersion(override val text: String) : VCPKGVersion()

  data class VCPKGStringVersion(override val text: String) : VCPKGVersion()

  companion object {
    private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}(\\.\\d+)*")
    private val NUMERIC = Regex("v?\\d+(\\.\\d+)*([-+][0-9A-Za-z.+-]+)?")

    fun parse(text: String): VCPKGVersion = when {
      DATE.matches(text) -> VCPKGDateVersion(text)
      NUMERIC.matches(text) -> VCPKGNumericVersion(text)
      else -> VCPKGStringVersion(text)
    }
  }
}
