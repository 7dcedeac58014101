// Stand-in for the host platform's StructureViewBuilder: makes the structure view of a file editor.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
