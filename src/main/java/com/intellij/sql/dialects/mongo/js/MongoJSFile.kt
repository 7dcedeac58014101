/*
 * Acts as the PSI file root for MongoJS text, tied to MongoJSLanguage and reporting
 * MongoJSFileType. It is open so that MongoJSCodeFragment can extend it.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.database.script.MongoJSFileType
import com.intellij.database.script.MongoJSLanguage
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

open class MongoJSFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, MongoJSLanguage) {
  override fun getFileType(): FileType = MongoJSFileType
}
