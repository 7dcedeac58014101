/*
 * The PSI file for XIB-language XML, created by XibParserDefinition. It prefers Xcode for focused
 * navigation and also offers a separate method that always opens the IDE editor.
 */
package com.jetbrains.cidr.xib;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.cidr.xcode.Xcode;

public class XibFile extends XmlFileImpl {
  private static final IFileElementType XIB_FILE = new IFileElementType("XIB_FILE", XibLanguage.INSTANCE);

  /**
   * Opens the file in an IDE editor with focus, bypassing Xcode. Nothing happens if the file has
   * no virtual file.
   */
  public void navigateInEditor() {
    final VirtualFile vFile = getVirtualFile();
    if (vFile != null) {
      final OpenFileDescriptor descriptor = new OpenFileDescriptor(getProject(), vFile);
      FileEditorManager.getInstance(getProject()).openEditor(descriptor, true);
    }
  }

  @Override
  public void navigate(boolean requestFocus) {
    // Only navigation that requests focus tries Xcode. If there is no virtual file or Xcode does
    // not open the file, default XML navigation runs.
    if (requestFocus) {
      final VirtualFile virtualFile = getVirtualFile();
      if (virtualFile != null && Xcode.openFileInXcodeWithProjectOpened(getProject(), virtualFile)) {
        return;
      }
    }

    super.navigate(requestFocus);
  }

  public XibFile(FileViewProvider viewProvider) {
    super(viewProvider, XIB_FILE);
  }
}
