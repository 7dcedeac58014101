// Stand-in for the host SQL formatter's SqlTriggerBlock: the block of a create-trigger statement.
package com.intellij.sql.formatter.model;

public class SqlTriggerBlock extends SqlNodeBlock {
}
