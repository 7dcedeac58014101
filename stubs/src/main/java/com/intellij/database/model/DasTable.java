// Stand-in for the host database tool's DasTable: a table of a database model.
package com.intellij.database.model;

public interface DasTable extends DasObject {
}
