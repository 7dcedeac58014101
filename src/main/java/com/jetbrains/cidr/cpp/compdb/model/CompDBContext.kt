/*
 * Stores the C compiler path, C++ compiler path and project directory as entries of a simple
 * DataContext. That context falls back to an optional parent for other ids. The path properties
 * read these entries back, and the companion's macro names are what expandInString matches.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext

class CompDBContext(cCompilerPath: String = "",
                             cxxCompilerPath: String = "",
                             projectDir: String = "",
                             parentContext: DataContext? = null) {
  val dataContext: DataContext = SimpleDataContext.getSimpleContext(mutableMapOf(
    C_COMPILER_PATH_DATA_ID to cCompilerPath,
    CXX_COMPILER_PATH_DATA_ID to cxxCompilerPath,
    PROJECT_DIR_DATA_ID to projectDir
  ), parentContext)

  companion object {
    const val C_COMPILER_PATH_DATA_ID = "COMPDB_C_COMPILER_PATH_DATA_ID"
    const val CXX_COMPILER_PATH_DATA_ID = "COMPDB_CXX_COMPILER_PATH_DATA_ID"
    const val PROJECT_DIR_DATA_ID = "COMPDB_PROJECT_DIR_DATA_ID"

    // Each macro name is the text between dollar signs, as in $PROJECT_DIR$.
    const val C_COMPILER_MACRO_NAME = "C_COMPILER"
    const val CXX_COMPILER_MACRO_NAME = "CXX_COMPILER"
    const val PROJECT_DIR_MACRO_NAME = "PROJECT_DIR"
  }

  val cCompilerPath: String
    get() = getData(C_COMPILER_PATH_DATA_ID)

  val cxxCompilerPath: String
    get() = getData(CXX_COMPILER_PATH_DATA_ID)

  val projectDir: String
    get() = getData(PROJECT_DIR_DATA_ID)

  /**
   * A missing entry reads as an empty string.
   */
  private fun getData(dataId: String): String = dataContext.getData(dataId) as String? ?: ""
}
