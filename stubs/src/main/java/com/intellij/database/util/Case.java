// Stand-in for the host database tool's Case: how a database stores identifier letters.
package com.intellij.database.util;

public enum Case {
  UPPER, LOWER, MIXED, EXACT
}
