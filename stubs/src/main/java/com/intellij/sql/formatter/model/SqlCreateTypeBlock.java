// Stand-in for the host SQL formatter's SqlCreateTypeBlock: the block of a create-type statement.
package com.intellij.sql.formatter.model;

public class SqlCreateTypeBlock extends SqlBlock {
}
