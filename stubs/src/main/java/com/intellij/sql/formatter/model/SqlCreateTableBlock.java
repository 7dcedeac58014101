// Stand-in for the host SQL formatter's SqlCreateTableBlock: the block of a create-table statement.
package com.intellij.sql.formatter.model;

public class SqlCreateTableBlock extends SqlBlock {
}
