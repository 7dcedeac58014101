// Stand-in for the host database tool's GridHelper: the per-database behaviour of the data grid.
package com.intellij.database.datagrid;

public interface GridHelper {
}
