// Stand-in for the host database tool's DatabaseDataKeys: the keys of database data kept on files and elements.
package com.intellij.database;

import com.intellij.database.psi.DbDataSource;
import com.intellij.database.util.SearchPath;
import com.intellij.openapi.util.Key;

public final class DatabaseDataKeys {
  private DatabaseDataKeys() {
  }

  public static final Key<DbDataSource> DATA_SOURCE_KEY = Key.create("DATA_SOURCE_KEY");
  public static final Key<SearchPath> SEARCH_PATH_KEY = Key.create("SEARCH_PATH_KEY");
}
