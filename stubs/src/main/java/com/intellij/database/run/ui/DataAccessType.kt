// Stand-in for the host database tool's DataAccessType: which view of the grid data is read.
package com.intellij.database.run.ui

enum class DataAccessType { DATABASE_DATA, DATA_WITH_MUTATIONS }
