// Stand-in for the host SQL formatter's SqlCodeFlowBlock: the block of procedural code.
package com.intellij.sql.formatter.model;

public class SqlCodeFlowBlock extends SqlNodeBlock {
}
