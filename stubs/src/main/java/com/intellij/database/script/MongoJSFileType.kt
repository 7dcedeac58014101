// Stand-in for the host database tool's MongoJSFileType: the file type of Mongo shell scripts.
package com.intellij.database.script

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object MongoJSFileType : LanguageFileType(MongoJSLanguage) {
  override fun getName(): String = "MongoJS"
  override fun getDescription(): String = "MongoDB JavaScript"
  override fun getDefaultExtension(): String = "js"
  override fun getIcon(): Icon? = null
}
