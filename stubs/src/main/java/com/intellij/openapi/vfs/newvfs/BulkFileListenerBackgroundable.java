// Stand-in for the host platform's BulkFileListenerBackgroundable: a BulkFileListener that may be called off the UI thread.
package com.intellij.openapi.vfs.newvfs;

public interface BulkFileListenerBackgroundable extends BulkFileListener {
}
