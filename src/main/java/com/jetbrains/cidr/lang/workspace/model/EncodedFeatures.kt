package com.jetbrains.cidr.lang.workspace.model

import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures

import java.util.HashMap

/**
 * Encodes compiler features into [OCFeaturesValue].
 * Caches the result for repeating feature maps.
 */
class EncodedFeatures(
) {

  /**
   * The map is kept as a key, so mutating it after the call breaks later lookups.
   */
  private val byFeatures = HashMap<Map<OCCompilerFeatures.Type<*>, *>, OCFeaturesValue>()

  /**
   * Equal maps share one cached value, and each is encoded only once.
   */
  fun of(features: Map<OCCompilerFeatures.Type<*>, *>) = byFeatures.getOrPut(features) {
    OCFeaturesValue(encodeFeatures(features))
  }
}
