// Stand-in for the host database tool's DataGrid: the result grid and its data models.
package com.intellij.database.datagrid

import com.intellij.database.run.ui.DataAccessType

interface DataGrid {
  fun getDataModel(type: DataAccessType): GridModel
}
