// Stand-in for the host database tool's OperationSupport: the comparisons a grid filter may make on a domain's values.
package com.intellij.database.data.types.domain;

public enum OperationSupport {
  SUPPORTS_NOTHING, SUPPORTS_EQUALS, SUPPORTS_FTS, SUPPORTS_ALL
}
