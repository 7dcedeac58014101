// Stand-in for the host database tool's GridHelper: the per-database behaviour of the data grid.
package com.intellij.database.datagrid

import com.intellij.database.Dbms
import com.intellij.database.model.DasTable
import com.intellij.database.psi.DbDataSource
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

interface GridHelper {
  val dbms: Dbms

  /** The language the grid's filter is written in; none by default. */
  fun getFilterLanguage(): Language? = null

  /** The document the grid's filter is edited in; none by default. */
  fun createFilterDocument(project: Project, filterText: String, queryText: String?, dataSource: DbDataSource, table: DasTable?): Document? = null
}
