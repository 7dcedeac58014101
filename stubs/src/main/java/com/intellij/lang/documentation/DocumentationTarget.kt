// Stand-in for the host platform's DocumentationTarget: something documentation can be shown for.
package com.intellij.lang.documentation

import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.pom.Navigatable

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>

  fun presentation(): TargetPresentation

  fun getNavigatable(): Navigatable? = null

  fun computeDocumentationHint(): String? = null

  fun computeDocumentation(): DocumentationResult? = null
}
