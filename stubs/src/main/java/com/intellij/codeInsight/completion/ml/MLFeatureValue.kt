// Stand-in for the host platform's MLFeatureValue: one feature value a completion item hands to machine-learned ranking.
package com.intellij.codeInsight.completion.ml

class MLFeatureValue private constructor(val value: Any) {
  companion object {
    @JvmStatic
    fun float(value: Double): MLFeatureValue = MLFeatureValue(value)

    @JvmStatic
    fun <T : Enum<*>> categorical(value: T): MLFeatureValue = MLFeatureValue(value)
  }
}
