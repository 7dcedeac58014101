/*
 * Keeps the application-wide Swift toolchain directory, saving it as the SDK_DIR attribute in
 * other.xml and falling back to the layout's default directory when none is stored. From it an
 * active directory is derived lazily: the configured directory if the toolchain layout supports
 * it, otherwise null. The flag guarding that derivation is never cleared, so it runs at most once
 * per instance.
 */
package com.jetbrains.swift.swiftpm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.swift.swiftpm.toolchain.SwiftToolchainLayout;

import java.io.File;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "SwiftSettings", storages = @Storage("other.xml"))
public class SwiftSettings implements PersistentStateComponent<Element> {
    private @Nullable volatile File myToolchainDir;
    private @Nullable volatile File myActiveToolchainDir;
    private volatile boolean myIsActiveToolchainDirSet;
    /**
     * Set only while the active directory is being computed under the lock, to detect a reentrant
     * call.
     */
    private boolean myIsActiveToochainDirSettingInProgress;

    private final Object ACTIVE_TOOLCHAIN_LOCK_OBJECT = new Object();

    public static @NotNull SwiftSettings getInstance() {
        return ApplicationManager.getApplication().getService(SwiftSettings.class);
    }


    public SwiftSettings() {
        myToolchainDir = SwiftToolchainLayout.getInstance().getDefaultToolchainDir();
        myIsActiveToolchainDirSet = false;
        myIsActiveToochainDirSettingInProgress = false;
    }

    @Override
    public @Nullable Element getState() {
        Element element = new Element("state");
        File toolchainDir = myToolchainDir;
        if (toolchainDir != null) {
            // Stored with forward slashes; a null directory saves the element without the
            // attribute.
            element.setAttribute("SDK_DIR", FileUtil.toSystemIndependentName(toolchainDir.getPath()));
        }
        return element;
    }

    @Override
    public void loadState(@NotNull Element element) {
        String toolchainDir = element.getAttributeValue("SDK_DIR");
        updateToolchainDir(toolchainDir == null ? SwiftToolchainLayout.getInstance().getDefaultToolchainDir() : new File(toolchainDir));
    }

    //Double-checked locking: the active toolchain dir is computed lazily, once.
    public @Nullable File getActiveToolchainDir() {
        // The volatile flag is written after myActiveToolchainDir, so a thread seeing it set also
        // sees the computed directory without locking.
        if (!myIsActiveToolchainDirSet) {
            synchronized (ACTIVE_TOOLCHAIN_LOCK_OBJECT) {
                if (!myIsActiveToolchainDirSet) {
                    safeSetActiveToolchainDir();
                }
            }
        }
        return myActiveToolchainDir;
    }

    private void safeSetActiveToolchainDir() {
        // The lock is reentrant, so a call back into getActiveToolchainDir during the support
        // check reaches here again on the same thread; this assertion reports it.
        OCLog.LOG.assertTrue(!myIsActiveToochainDirSettingInProgress,
                "Self-calling of getActiveToolchainDir() leads to SourceKit error messages duplication");
        myIsActiveToochainDirSettingInProgress = true;

        final File toolchainDir = myToolchainDir;
        myActiveToolchainDir =
                toolchainDir != null && SwiftToolchainLayout.getInstance().isToolchainSupported(toolchainDir, null) ?
                toolchainDir : null;
        myIsActiveToolchainDirSet = true;

        myIsActiveToochainDirSettingInProgress = false;
    }

    public @Nullable File getToolchainDir() {
        return myToolchainDir;
    }

    public boolean updateToolchainDir(@Nullable File toolchainDir) {
        File oldToolchainDir = myToolchainDir;
        myToolchainDir = toolchainDir;
        // True when the new directory differs from the old one by FileUtil.filesEqual.
        return !FileUtil.filesEqual(toolchainDir, oldToolchainDir);
    }
}
