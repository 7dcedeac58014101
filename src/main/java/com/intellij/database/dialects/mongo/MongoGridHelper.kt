/*
 * Provides filter editing for the Mongo data grid, where filters are written in MongoJS.
 * createFilterDocument turns the filter text into a code fragment that carries the data source and
 * a search path, then returns that fragment's document.
 */
package com.intellij.database.dialects.mongo

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.Dbms
import com.intellij.database.datagrid.GridHelper
import com.intellij.database.model.DasTable
import com.intellij.database.psi.DbDataSource
import com.intellij.database.script.MongoJSLanguage
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.ObjectPaths
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.sql.dialects.mongo.js.JSElementTypes
import com.intellij.sql.dialects.mongo.js.MongoJSCodeFragment

class MongoGridHelper(override val dbms: Dbms): GridHelper {
  override fun getFilterLanguage(): Language = MongoJSLanguage

  override fun createFilterDocument(project: Project,
                                    filterText: String,
                                    queryText: String?,
                                    dataSource: DbDataSource,
                                    table: DasTable?): Document? {
    // The text is parsed as a JS argument list, so a filter is written like the arguments of a
    // call.
    val codeFragment = MongoJSCodeFragment.create(JSElementTypes.ARGUMENT_LIST, project, "dummy.js", filterText, true)
    codeFragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, dataSource)
    // The namespace is derived from the data source's dialect and the table, which may be null,
    // and is stored as the fragment's search path.
    val nsp = DbImplUtil.getSearchPathObject(DbImplUtil.getDatabaseDialect(dataSource), table)
    codeFragment.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, ObjectPaths.searchPathOf(nsp))
    return PsiDocumentManager.getInstance(project).getDocument(codeFragment)
  }
}
