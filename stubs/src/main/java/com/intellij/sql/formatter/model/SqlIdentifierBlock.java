// Stand-in for the host SQL formatter's SqlIdentifierBlock: the block of an identifier.
package com.intellij.sql.formatter.model;

public class SqlIdentifierBlock extends SqlBlock {
}
