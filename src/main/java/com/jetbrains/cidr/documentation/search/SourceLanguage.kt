/*
 * Identifies the documentation language, derives it from a PSI element, and names which other
 * language to fall back to.
 */
package com.jetbrains.cidr.documentation.search

import com.intellij.psi.PsiElement
import com.jetbrains.swift.SwiftLanguage

enum class SourceLanguage(val id: Int) {
  SWIFT(0), OBJC(1), JS(2);

  companion object {
    fun of(psiElement: PsiElement?): SourceLanguage {
      // A null element gives SWIFT, and any non-Swift language maps to OBJC, so this never returns
      // JS.
      val language = psiElement?.language ?: return default
      return when (language) {
        SwiftLanguage -> SWIFT
        else -> OBJC
      }
    }

    val default = SWIFT

    fun getFallbackLanguage(language: SourceLanguage): SourceLanguage? {
      return when (language) {
        OBJC -> SWIFT
        SWIFT -> OBJC
        // JS has no fallback language.
        JS -> null
      }
    }
  }
}
