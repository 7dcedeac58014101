/*
 * Orders compiler feature types alphabetically by their toString() text, so sorting depends only
 * on that string form.
 */
package com.jetbrains.cidr.lang.workspace

import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import java.util.Comparator

internal object OCCompilerFeatureTypeComparator : Comparator<OCCompilerFeatures.Type<*>> {
  override fun compare(o1: OCCompilerFeatures.Type<*>, o2: OCCompilerFeatures.Type<*>): Int {
    return o1.toString().compareTo(o2.toString())
  }
}
