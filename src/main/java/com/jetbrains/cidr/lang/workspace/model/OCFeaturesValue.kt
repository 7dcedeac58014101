/*
 * Wraps a list of compiler features as one entity value.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCFeaturesValue(
    val features: List<OCCompilerFeature>
)
