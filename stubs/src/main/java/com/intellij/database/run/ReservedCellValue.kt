// Stand-in for the host database tool's ReservedCellValue: cell values that are not data.
package com.intellij.database.run

enum class ReservedCellValue { NULL, UNSET, DEFAULT }
