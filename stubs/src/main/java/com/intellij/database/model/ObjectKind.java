// Stand-in for the host database tool's ObjectKind: the kinds of database object.
package com.intellij.database.model;

public enum ObjectKind {
  DATABASE, SCHEMA
}
