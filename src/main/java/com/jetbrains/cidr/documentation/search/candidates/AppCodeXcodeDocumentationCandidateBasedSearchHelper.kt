/*
 * Gives the Xcode documentation search the platform name of the active SDK, and a comparator that
 * decides whether a type written as documentation text matches the type of a project element. The
 * platform name comes from the build settings of the element's active configuration, read inside a
 * read action. Type matching builds a Swift type element or an Objective-C reference type from the
 * text. It then compares either the plain text or, when resolveTypes is set, the resolved
 * declarations or type objects.
 */
package com.jetbrains.cidr.documentation.search.candidates

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.documentation.search.SourceLanguage
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.types.OCReferenceType
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.psi.SwiftPsiElementFactory
import com.jetbrains.swift.psi.SwiftSymbolDeclarator
import com.jetbrains.swift.psi.SwiftTypeElement
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator

internal class AppCodeXcodeDocumentationCandidateBasedSearchHelper : XcodeDocumentationCandidateBasedSearchHelper {
  override fun getPlatformName(psiElement: PsiElement): String? {
    // Build settings and PSI are read under a read action; a missing configuration, settings or
    // base SDK yields null.
    return ApplicationManager.getApplication().runReadAction(Computable<String?> {
      val buildSettings = XcodeMetaData.getBuildSettings(OCInclusionContextUtil.getActiveConfiguration(psiElement))
      val baseSdk: AppleSdk? = buildSettings?.getBaseSdk()
      baseSdk?.let { getXcodeDocumentationName(it) }
    })
  }

  private fun getXcodeDocumentationName(sdk: AppleSdk): String? {
    // Mac Catalyst is checked before the platform branches, and a platform matching none of them
    // yields null.
    if (sdk.isMacCatalyst) return "mac catalyst"
    val platform = sdk.platform
    return when {
      platform.isWatch -> "watchos"
      platform.isMacOS -> "macos"
      platform.isIOS -> "ios"
      platform.isTv -> "tvos"
      else -> null
    }
  }

  override val typesComparator = object : XcodeDocumentationTypesComparator() {
    override fun isTypesEqual(appCodePsiElement: PsiElement,
                              xcodeDocumentationTypeText: String,
                              xcodeDocumentationLanguage: SourceLanguage,
                              resolveTypes: Boolean): Boolean {
      // builds a Swift type element from the documentation type text in the context of the given element
      fun getXcodeSwiftTypeElement(): SwiftTypeElement {
        return SwiftPsiElementFactory.getInstance(appCodePsiElement).createTypeElement(xcodeDocumentationTypeText, appCodePsiElement.context)
      }

      when (appCodePsiElement) {
        is SwiftTypeElement -> {
          val xcodeTypeElement = getXcodeSwiftTypeElement()
          if (!resolveTypes) {
            // Without resolution only the source text is compared, so the same type spelled
            // differently does not match.
            return appCodePsiElement.text == xcodeTypeElement.text
          }
          // Compares the declarations that both type references resolve to.
          return appCodePsiElement.reference?.resolve() == xcodeTypeElement.reference?.resolve()
        }
        is SwiftSymbolDeclarator -> {
          val appCodeSwiftType = appCodePsiElement.swiftSymbol?.swiftType
          val xcodeType = getXcodeSwiftTypeElement()
          if (!resolveTypes) {
            return appCodeSwiftType?.presentableText == xcodeType.text
          }
          // Compares the symbol's type with the type of the created PSI element.
          return appCodeSwiftType == xcodeType.swiftType
        }
        is OCSymbolDeclarator<*> -> {
          val appCodeOCType = appCodePsiElement.symbol?.type
          // The Objective-C side is parsed straight from the text instead of through a PSI
          // factory.
          val xcodeOCType = OCReferenceType.fromText(xcodeDocumentationTypeText)
          if (!resolveTypes) {
            // Both types are named in the context of the project element, so each side is rendered
            // the same way there.
            return appCodeOCType?.getBestNameInContext(appCodePsiElement) == xcodeOCType.getBestNameInContext(appCodePsiElement)
          }
          return appCodeOCType == xcodeOCType
        }
        else -> return false
      }
    }
  }
}
