/*
 * Defines a data key that tells whether the file of the context PSI element belongs to a Swift
 * package, and a rule that computes it from a data provider.
 */
package com.jetbrains.cidr.swiftpm.ui

import com.intellij.ide.impl.dataRules.GetDataRule
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.jetbrains.cidr.AppCodeDataKeys
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

internal object SwiftPackageDataKeys {
  @JvmField
  val IS_IN_SWIFT_PACKAGE = DataKey.create<Boolean>(SwiftPackageDataKeys::class.java.simpleName + ".IS_IN_SWIFT_PACKAGE")

  class GetIsInSwiftPackageRule : GetDataRule {
    public override fun getData(dataProvider: DataProvider): Any? {
      val psiElement = CommonDataKeys.PSI_ELEMENT.getData(dataProvider)

      val file = AppCodeDataKeys.getFileFrom(psiElement)
      // The !! assumes that getFileFrom returns a file only for a non-null element.
      if (file != null) {
        val project = psiElement!!.project
        return SwiftPackageManagerWorkspace.getInstance(project).isFileFromSwiftPackage(file)
      }

      // Null, not false, is returned when no file can be found.
      return null
    }
  }
}
