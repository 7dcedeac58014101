// Stand-in for the host SQL formatter's SqlBlock: one block of the formatting model.
package com.intellij.sql.formatter.model;

public abstract class SqlBlock {
}
