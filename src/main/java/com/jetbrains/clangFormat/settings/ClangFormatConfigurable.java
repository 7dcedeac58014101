/*
 * Adds a clang-format enable checkbox to the general code style options and registers
 * ClangFormatSettings as custom settings. The checkbox is copied to and from ENABLED through the
 * reset, isModified and apply overloads that take a CodeStyleSettings argument. While the panel
 * exists, it stays in step with the clangd option over the project message bus. Turning clangd off
 * in the UI unchecks the box, and checking the box announces that clangd is on. createComponent
 * must run before the other members because it creates the checkbox and finds the project they
 * use.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.GeneralCodeStyleOptionsProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatConfigurable extends CodeStyleSettingsProvider implements GeneralCodeStyleOptionsProvider {
    /**
     * Created in createComponent and cleared in disposeUIResources; reset, apply, isModified and
     * both listeners read it, so the component must exist first.
     */
    private JBCheckBox myClangFormatEnabled;
    private JTextPane myNofificationWithClandEnableRef;
    /**
     * Owns the message bus connection, so disposing it ends the clangd subscription.
     */
    private Disposable myUILifeTimeDisposable;

    /**
     * Project whose message bus carries the clangd UI events; it is guessed when the component is
     * built.
     */
    private Project myProject;


    @Nullable
    @Override
    public JComponent createComponent() {
        myClangFormatEnabled = new JBCheckBox(ClangFormatBundle.message("cf.config.enable"));

        final JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.LINE_AXIS));
        final JPanel panel = new JPanel(new VerticalFlowLayout());

        result.setBorder(IdeBorderFactory.createTitledBorder(ClangFormatBundle.message("cf.config.title"), false));

        panel.add(myClangFormatEnabled);
        myNofificationWithClandEnableRef = new JTextPane();
        myNofificationWithClandEnableRef.setBorder(JBUI.Borders.emptyLeft(20));
        panel.add(myNofificationWithClandEnableRef);
        panel.setAlignmentY(0);

        result.add(panel);

        // No data context is passed, so the project is guessed from the current IDE state;
        // setupClangdUISync needs it right after this.
        myProject = ProjectUtil.guessCurrentProject(null);

        // Must come after the checkbox, text pane and project are set, because the sync code uses
        // all three.
        setupClangdUISync();
        return result;
    }

    @Nullable
    @Override
    public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
        return new ClangFormatSettings(settings);
    }

    @Override
    public boolean hasSettingsPage() {
        // No page of its own; the option appears only in the general code style panel built by
        // createComponent.
        return false;
    }

    /**
     * The settings-free variants report no change and do nothing; the overloads taking
     * CodeStyleSettings hold the real state.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() {
    }

    public boolean isModified(@NotNull final CodeStyleSettings settings) {
        // Modified whenever the checkbox and the stored flag differ, e.g. the box is checked while
        // ENABLED is still false.
        return myClangFormatEnabled.isSelected() != settings.getCustomSettings(ClangFormatSettings.class).ENABLED;
    }

    @Override
    public void apply(@NotNull final CodeStyleSettings settings) {
        settings.getCustomSettings(ClangFormatSettings.class).ENABLED = myClangFormatEnabled.isSelected();
    }


    @Override
    public void reset(@NotNull final CodeStyleSettings settings) {
        myClangFormatEnabled.setSelected(settings.getCustomSettings(ClangFormatSettings.class).ENABLED);
    }

    public void setupClangdUISync() {
        Messages.configureMessagePaneUi(myNofificationWithClandEnableRef, ClangFormatBundle.message("cf.config.override.standard"),
                                        UIUtil.FontSize.SMALL);
        // Parented to the project, so the subscription also ends when the project is disposed.
        myUILifeTimeDisposable = Disposer.newDisposable("ClangFormatConfigurableUI");
        Disposer.register(myProject, myUILifeTimeDisposable);
        myProject.getMessageBus().connect(myUILifeTimeDisposable)
                .subscribe(ClangdSettingsListener.TOPIC_UI, new ClangdSettingsListener() {
                    @Override
                    public void onClangdOnChanged(boolean clangdOnInUI) {
                        // Only a clangd-off event acts; an on event, including the one this class
                        // publishes itself, leaves the checkbox as it is.
                        if (!clangdOnInUI) {
                            myClangFormatEnabled.setSelected(false);
                        }
                    }
                });

        myClangFormatEnabled.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                final boolean clangFormatEnabled = myClangFormatEnabled.isSelected();
                // Only checking publishes, so from here clangd is switched on in the UI but never
                // off.
                if (clangFormatEnabled) {
                    myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC_UI).onClangdOnChanged(true);
                }
            }
        });
    }

    public void disposeUIResources() {
        myClangFormatEnabled = null;
        myProject = null;
        // The null check keeps a second call from disposing the connection twice.
        if (myUILifeTimeDisposable != null) {
            Disposer.dispose(myUILifeTimeDisposable);
            myUILifeTimeDisposable = null;
        }
    }
}
