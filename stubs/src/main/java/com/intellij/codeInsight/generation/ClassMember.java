// Stand-in for the host platform's ClassMember: a chooser entry shown under a parent node.
package com.intellij.codeInsight.generation;

public interface ClassMember extends MemberChooserObject {
  MemberChooserObject getParentNodeDelegate();
}
