/*
 * Creates a Qt UI class as three files built from templates: a C++ source, a header and a Qt
 * Designer .ui form. The dialog collects the class name, a separate filename base and a parent
 * class. Its listeners write the filename base and parent class into the outer action's myFilename
 * and myParentClass. getNewFileNames and setAdditionalProperties later read those fields to name
 * the files and fill template properties. The extension choice is reduced to a single C++
 * source/header pair, so the dialog shows no extension chooser.
 */
package com.jetbrains.cidr.cpp.actions.newFile;

import com.intellij.ide.actions.TemplateKindCombo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileWithSelectedExtensionAction;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator;

import icons.CIcons;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CPPQtUiClassAction extends OCNewFileWithSelectedExtensionAction<CPPQtUiClassAction.MyCreateClassDialog> {
    @NonNls
    protected static final String QT_CLASS_TEMPLATE_NAME = "Qt Class.cpp";
    @NonNls
    protected static final String QT_CLASS_HEADER_TEMPLATE_NAME = "Qt Class Header.h";
    @NonNls
    protected static final String QT_FORM_UI_TEMPLATE_NAME = "Qt Designer Form.ui";

    @NonNls
    protected static final String QT_PARENT_CLASS_PROPERTY = "PARENT_CLASS";
    @NonNls
    protected static final String QT_UI_HEADER_FILENAME_TEMPLATE_PROPERTY = "UI_HEADER_FILENAME";

    /**
     * Shared base name for the source, header and .ui files. It starts empty, and every edit of
     * the dialog's filename field overwrites it, whether typed or synced from the class name.
     */
    @NonNls
    protected String myFilename = ""; 
    /**
     * Template value for PARENT_CLASS. It becomes the first allowed parent when the combo is built
     * and then follows the user's selection.
     */
    @NonNls
    protected String myParentClass;

    public CPPQtUiClassAction() {
        super(OCFileType.INSTANCE,
                OCBundle.message("create.cpp.qt.ui.class.title"),
                OCBundle.message("create.cpp.qt.ui.class.description"),
                CIcons.UiForm);
    }

    @Override
    @NotNull
    protected OCNewFileActionBase.NewFileNames getNewFileNames(String selectedName) {
        OCLog.LOG.assertTrue(myState != null, "state");
        OCLog.LOG.assertTrue(myFilename != null, "name");
        return getNewNames(myFilename, getExtensions(myState.project).get(0));
    }

    @NotNull
    @Override
    protected OCNewFileActionBase.NewFileNames getNewFileNames(String selectedName, @NotNull PsiFile sampleFile) {
        OCLog.LOG.assertTrue(myFilename != null, "name");
        return getNewNames(myFilename, getExtensions(sampleFile.getProject()).get(0));
    }

    @NotNull
    private static OCNewFileActionBase.NewFileNames getNewNames(@NotNull String selectedName, FileExtensionPair pair) {
        return new OCNewFileActionBase.NewFileNames(selectedName + "." + pair.mySourceExt,
                selectedName + "." + pair.myHeaderExt,
                Collections.singletonList(selectedName + ".ui"));
    }

    @Override
    protected boolean isValidName(final @NotNull String selectedName) {
        return StringUtil.isJavaIdentifier(selectedName);
    }

    @Override
    protected void setAdditionalProperties(Properties properties, String fileName, PsiFile sampleFile, Project project) {
        properties.setProperty(QT_PARENT_CLASS_PROPERTY, myParentClass);

        String fileHeaderName;
        // With dialog state, the header name comes from myState's project; otherwise a sample file
        // must be supplied to find the project.
        if (myState != null) {
            fileHeaderName = getNewFileNames(mySelectedName).getHeaderName();
        }
        else {
            assert sampleFile != null;
            fileHeaderName = getNewFileNames(mySelectedName, sampleFile).getHeaderName();
        }
        properties.setProperty("HEADER_FILENAME", fileHeaderName);

        String uiHeaderFileName;
        // Both branches produce "ui_" plus myFilename plus ".h": class "MainWindow" with base
        // "mainwindow" yields ui_mainwindow.h.
        if (mySelectedName.equals(myFilename)) {
            uiHeaderFileName = "ui_" + mySelectedName + ".h";
        }
        else {
            uiHeaderFileName = "ui_" + myFilename + ".h";
        }
        properties.setProperty(QT_UI_HEADER_FILENAME_TEMPLATE_PROPERTY, uiHeaderFileName);
    }

    @Override
    protected String getFileTemplate(String fileName) {
        if (OCFileTypeHelpers.isSourceFile(fileName)) {
            return QT_CLASS_TEMPLATE_NAME;
        }

        if (OCFileTypeHelpers.isHeaderFile(fileName)) {
            return QT_CLASS_HEADER_TEMPLATE_NAME;
        }

        if (fileName.endsWith(".ui")) {
            return QT_FORM_UI_TEMPLATE_NAME;
        }

        assert false;
        return null;
    }

    @Override
    protected @NotNull MyCreateClassDialog createDialog(@NotNull @NlsContexts.Label String defaultName) {
        return new MyCreateClassDialog(defaultName);
    }

    @Override
    protected @NotNull ImmutableList<FileExtensionPair> getExtensions(@NotNull Project project) {
        FileExtensionPair extensionPair = ContainerUtil.find(
                super.getExtensions(project),
                candidate -> {
                    OCLanguageKind calculatedKind =
                            OCLanguageKindCalculator.calculateMinimalKindByExtension(project,
                                    "." + candidate.mySourceExt);
                    return calculatedKind != null && calculatedKind.isCpp();
                }
        );
        if (extensionPair == null) {
            extensionPair = new FileExtensionPair("cpp", "h", NamingConventionStyle.NONE);
        }
        return ContainerUtil.immutableList(Collections.singletonList(extensionPair));
    }

    /**
     * Non-static inner class, so its listeners can write the outer action's myFilename and
     * myParentClass directly.
     */
    public class MyCreateClassDialog extends OCNewFileWithSelectedExtensionAction.CreateFileDialog {
        @NlsSafe
        private static final String DUMMY = "Dummy";
        @NlsSafe
        private final String[] myAllowedParentClasses = {"QWidget", "QMainWindow", "QDialog"}; 
        private JTextField myFilenameBaseField;
        @NotNull
        private final @NlsContexts.Label String myFilenameBaseFieldTitle;

        // not to rewrite filename if it was changed explicitly
        // enabled by default, disabled automatically once filename is changed explicitly
        private boolean mySyncFilename = true;

        // to prevent {@code mySyncFilename} from being switched when filename is synced
        private boolean myChangedFromCode = false;

        public MyCreateClassDialog(@NlsContexts.Label String defaultName) {
            super(CPPQtUiClassAction.this, defaultName, null);
            myFilenameBaseFieldTitle = OCBundle.message("create.cpp.qt.filename.base.title");
        }

        @Override
        protected @Nullable String collectOkActionErrors() {
            if (StringUtil.isEmptyOrSpaces(myFilenameBaseField.getText())) {
                return ""; // error window with additional details is not needed
            }
            return super.collectOkActionErrors();
        }

        @Override
        public void fillGenericControls(FormBuilder builder) {
            super.fillGenericControls(builder);

            addFilenameField(builder);
            addParentClassCombo(builder);
        }

        private void addFilenameField(FormBuilder builder) {
            myFilenameBaseField = new JTextField();
            // The field is seeded with the class name exactly as typed; lowercasing happens only
            // in the name field's listener.
            myFilenameBaseField.setText(myNameField.getText());
            myFilenameBaseField.setMinimumSize(new Dimension(250, myNameField.getPreferredSize().height));
            myFilenameBaseField.getDocument().addDocumentListener(new DocumentListener() {
                private void handleChange() {
                    validateOkAction(); // enable Ok button
                    // A change not made by the sync code is a user edit, which permanently stops
                    // the filename from following the class name.
                    if (!myChangedFromCode && mySyncFilename) { // see comments for the field declaration
                        mySyncFilename = false;
                    }
                    // Every edit, user or synced, is copied to myFilename, so getNewFileNames
                    // always sees the current text.
                    myFilename = myFilenameBaseField.getText();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChange();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChange();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChange();
                }
            });

            JComponent nameFieldComponent = myFilenameBaseField;
            builder.addLabeledComponent(myFilenameBaseFieldTitle, nameFieldComponent);

            // The filename field is enabled or disabled together with the name field.
            myFilenameBaseField.setEnabled(isNameFieldEnabled());

            myNameField.getDocument().addDocumentListener(new DocumentListener() {
                private void handleChange() {
                    // While syncing, the class name is lowercased with the English locale, so
                    // "MainWindow" becomes "mainwindow".
                    if (mySyncFilename) { // see comments for the field declaration
                        try {
                            // The flag marks the resulting document events as code-driven so the
                            // filename field's listener keeps syncing on; finally resets it even
                            // if setText throws.
                            myChangedFromCode = true;
                            myFilenameBaseField.setText(myNameField.getText().toLowerCase(Locale.ENGLISH));
                        } finally {
                            myChangedFromCode = false;
                        }
                    }
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChange();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChange();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChange();
                }
            });
        }

        private void addParentClassCombo(FormBuilder builder) {
            final TemplateKindCombo parentClassCombo = new TemplateKindCombo();
            for (@NlsSafe String parentClass : myAllowedParentClasses) {
                parentClassCombo.addItem(parentClass, null, parentClass);
            }
            builder.addLabeledComponent(OCBundle.message("create.cpp.qt.parent.class.title"), parentClassCombo);
            // Set here so PARENT_CLASS has a value even if the user never touches the combo.
            myParentClass = myAllowedParentClasses[0]; // select first item by default

            ((JComboBox<?>) parentClassCombo.getChildComponent()).addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only SELECTED events update myParentClass; the DESELECTED event for the
                    // previous item still re-runs validation below.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        int selectedIndex = parentClassCombo.getComboBox().getSelectedIndex();
                        if (selectedIndex < myAllowedParentClasses.length) {
                            myParentClass = myAllowedParentClasses[selectedIndex];
                        }
                    }
                    validateOkAction(); // enable Ok button
                }
            });
        }

        @Override
        protected void createFileTypesCombo(FormBuilder builder) {
            //Do not create extensions combo
            myKindCombo = new TemplateKindCombo();
            myKindCombo.addItem(DUMMY, null, DUMMY);
        }

        @Override
        protected @NotNull String getPresentableName(@NotNull FileExtensionPair pair) {
            String presentableName = super.getPresentableName(pair);

            NamingConventionStyle fileNamingConvention = pair.myFileNamingConvention;
            return fileNamingConvention == NamingConventionStyle.NONE ? presentableName
                    : presentableName + "  [" + fileNamingConvention + "]";
        }
    }
}
