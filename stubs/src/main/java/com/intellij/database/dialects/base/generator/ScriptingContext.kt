// Stand-in for the host database tool's DDL script generator context: the SQL language scripts are parsed in and the dialect's producer helper.
package com.intellij.database.dialects.base.generator

import com.intellij.database.dialects.base.generator.producers.ElementProducer
import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.sql.psi.SqlCompositeElement
import com.intellij.sql.psi.SqlFile

class ScriptingContext(val sqlLang: Language?, val helper: ScriptingHelper)

/** Makes the producer of an element's statements. */
fun interface ScriptingHelper {
  fun createProducer(context: ScriptingContext, element: Any): ElementProducer
}

/** The file's first CREATE statement; none when there is none. */
fun getCreateStmt(file: SqlFile): PsiElement? =
  file.children.firstOrNull { it is SqlCompositeElement && it.text.trimStart().startsWith("create", ignoreCase = true) }
