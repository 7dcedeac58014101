/*
 * Supplies the module column shown beside Swift items in navigation lists. handles accepts Swift
 * PSI elements and navigation items wrapping Swift symbols, and getModuleRenderer hands out a cell
 * renderer for them. Per cell, the renderer extracts the symbol and its project, then builds text
 * from the containing file's module name, adding an SDK name only when the project's Xcode
 * metadata lists several SDKs. The icon comes from the same file: a framework icon for module
 * files, a project icon for project sources, otherwise none.
 */
package com.jetbrains.swift.presentation;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.ModuleRendererFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.navigation.OCSymbolNavigationItem;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.swift.codeinsight.resolve.module.SdkInfo;
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleUtil;
import com.jetbrains.swift.psi.SwiftPsiElement;
import com.jetbrains.swift.symbols.SwiftSymbol;
import com.jetbrains.swift.symbols.impl.SwiftSymbolAndProject;

import icons.CidrProjectModelIcons;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftModuleRendererFactory extends ModuleRendererFactory {
    @Override
    public DefaultListCellRenderer getModuleRenderer() {
        return new SwiftModuleRenderer();
    }

    @Override
    protected boolean handles(Object element) {
        // A navigation item counts only when the symbol it wraps is a Swift symbol.
        return element instanceof SwiftPsiElement ||
               (element instanceof OCSymbolNavigationItem && ((OCSymbolNavigationItem)element).getSymbol() instanceof SwiftSymbol);
    }

    @Override
    public boolean rendersLocationString() {
        return false;
    }

    public static class SwiftModuleRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The base call sets default text, icon and colors; the lines below override them on
            // this same component, which is returned.
            final Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            final SwiftSymbolAndProject symbolAndProject = SwiftSymbolAndProject.extract(value);
            // With no extractable symbol and project, the cell shows an empty string rather than
            // the value's default text.
            if (symbolAndProject == null) {
                setText("");
            }
            else {
                setText(getModulePresentableText(symbolAndProject));
                setIcon(getModuleIcon(symbolAndProject));
            }
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
            setHorizontalTextPosition(SwingConstants.LEFT);
            setBackground(isSelected ? UIUtil.getListSelectionBackground(true) : UIUtil.getListBackground());
            // Unselected cells use the inactive text color, so the module label reads dimmer than
            // the item beside it.
            setForeground(isSelected ? UIUtil.getListSelectionForeground(true) : UIUtil.getInactiveTextColor());

            return component;
        }

        @NotNull
        @NlsSafe
        private String getModulePresentableText(@NotNull SwiftSymbolAndProject symbolAndProject) {
            final @NlsSafe StringBuilder builder = new StringBuilder();
            builder.append(getModuleName(symbolAndProject.getSymbol()));

            // The suffix needs both several project SDKs and a found SDK, giving text like "Name
            // [SdkDisplayName]".
            if (shouldDisplaySdk(symbolAndProject.getProject())) {
                final String sdk = getSdkName(symbolAndProject.getSymbol());
                if (sdk != null) {
                    builder.append(" [").append(sdk).append("]");
                }
            }

            return builder.toString();
        }

        @Nullable
        private static Icon getModuleIcon(@NotNull SwiftSymbolAndProject symbolAndProject) {
            final VirtualFile file = symbolAndProject.getSymbol().getContainingFile();
            if (SwiftModuleUtil.isModuleFile(file)) {
                return CidrProjectModelIcons.Framework;
            }
            else if (OCSearchScope.isInProjectSources(symbolAndProject.getSymbol(), symbolAndProject.getProject())) {
                return AllIcons.Nodes.IdeaProject;
            }
            return null;
        }

        @NotNull
        @NlsSafe
        private static String getModuleName(@NotNull SwiftSymbol symbol) {
            final VirtualFile file = symbol.getContainingFile();
            if (SwiftModuleUtil.isModuleFile(file)) {
                final String moduleName = SwiftModuleUtil.getModuleName(file);
                //skip file extension
                final int ind = moduleName.indexOf('.');
                // Cuts at the first dot, so a module name "Foo.bar.baz" gives "Foo"; a name with
                // no dot is returned whole.
                if (ind != -1) {
                    return moduleName.substring(0, ind);
                }
                return moduleName;
            }
            // Symbols outside module files show their file name, or an empty string when there is
            // no containing file.
            return file == null ? "" : file.getName();
        }

        @Nullable
        @Nls
        private static String getSdkName(@NotNull SwiftSymbol symbol) {
            final VirtualFile file = symbol.getContainingFile();
            if (SwiftModuleUtil.isModuleFile(file)) {
                final SdkInfo sdkInfo = SwiftModuleUtil.getSdkInfo(file);
                // A missing SdkInfo yields a null SDK id, which is still passed to the lookup;
                // null is returned when no SDK matches.
                final String sdkId = null == sdkInfo ? null : sdkInfo.getSdk();
                final AppleSdk sdk = AppleSdkManager.getInstance().findSdk(sdkId);
                return sdk == null ? null : sdk.getDisplayName();
            }
            return null;
        }

        protected boolean shouldDisplaySdk(Project project) {
            // Protected so a subclass can change when the SDK is shown; here it takes more than
            // one SDK in the project's Xcode metadata.
            return XcodeMetaData.getInstance(project).getSdks().size() > 1;
        }
    }
}
