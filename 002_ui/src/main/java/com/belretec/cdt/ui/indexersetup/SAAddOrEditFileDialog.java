/*
 * A modal JFace dialog that asks for a file path and whether only its macro definitions are
 * wanted, prefilled from an existing node when editing. createDialogArea builds a text field, a
 * browse button that opens a native file chooser, and a checkbox. Each text change re-runs
 * validateDialog, which enables OK only for a non-blank path. On OK, buttonPressed copies the text
 * and checkbox state into fields, which the getters return after the dialog has closed.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.ui.nls.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that asks for a file included before each source file (-include), or whose macro
 * definitions only are used (-imacros). When editing, it is prefilled with the chosen node.
 */
public class SAAddOrEditFileDialog extends Dialog
{
   private String fTitle;

   private String fMessage;

   private String fIncludeFile;

   private boolean fMacroDefinitionsOnly;

   /**
    * The node being edited, or null when adding; it supplies the initial path and checkbox state.
    */
   private SADefinesTab.IncludeFileNode fSelectedFile;

   /**
    * Created in createDialogArea, so it is null until the dialog is open.
    */
   private Text fFileText;

   private Button fMacroDefinitionsOnlyCheckbox;

   public SAAddOrEditFileDialog(Shell parentShell, String title, String message)
   {
      super(parentShell);
      fTitle = title;
      fMessage = message;
   }

   public SAAddOrEditFileDialog(Shell parentShell, String title, String message,
         SADefinesTab.IncludeFileNode selectedNode)
   {
      this(parentShell, title, message);
      fSelectedFile = selectedNode;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      // The widgets are read before super.buttonPressed disposes them.
      if (buttonId == IDialogConstants.OK_ID)
      {
         fIncludeFile = fFileText.getText();
         fMacroDefinitionsOnly = fMacroDefinitionsOnlyCheckbox.getSelection();
      }
      else
      {
         // Only fIncludeFile marks a cancel; fMacroDefinitionsOnly keeps whatever value it had
         // before.
         fIncludeFile = null;
      }
      super.buttonPressed(buttonId);
   }

   @Override
   protected void configureShell(Shell shell)
   {
      super.configureShell(shell);
      if (fTitle != null)
      {
         shell.setText(fTitle);
      }
   }

   @Override
   protected Control createContents(Composite parent)
   {
      Control control = super.createContents(parent);
      // Runs after super.createContents because getButton finds the OK button only once the button
      // bar exists.
      validateDialog();
      return control;
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite composite = (Composite) super.createDialogArea(parent);
      if (fMessage != null)
      {
         Label label = new Label(composite, SWT.WRAP);
         label.setText(fMessage);
         GridData data = new GridData(GridData.FILL_HORIZONTAL);
         // The width hint makes the wrapping label wrap at a fixed width instead of widening the
         // dialog to the full message length.
         data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
         label.setLayoutData(data);
      }

      composite = new Composite(composite, SWT.NONE);
      // Three columns hold the label, the text field and the browse button; on the next row an
      // empty label fills the first cell so the checkbox sits under the text field.
      composite.setLayout(new GridLayout(3, false));
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      new Label(composite, SWT.NONE).setText(Messages.SAAddFileDialog_file_label);
      fFileText = new Text(composite, SWT.SINGLE | SWT.BORDER);
      fFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      if (fSelectedFile != null)
      {
         fFileText.setText(fSelectedFile.getRawPath());
         // Selecting the whole prefilled path lets typing replace it at once.
         fFileText.setSelection(0, fFileText.getText().length());
      }
      // The listener is added after the prefill, so that setText does not call validateDialog
      // before the OK button exists; later edits and browse results do trigger it.
      fFileText.addModifyListener(new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            validateDialog();
         }
      });

      Button browseButton = new Button(composite, SWT.PUSH);
      browseButton.setText(Messages.common_browseButton_label);
      browseButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            // The chooser starts from the path currently typed.
            dialog.setFileName(fFileText.getText());
            String result = dialog.open();
            // A null result means the file chooser was cancelled.
            if (result != null)
            {
               fFileText.setText(result);
            }
         }
      });

      new Label(composite, SWT.NONE);
      fMacroDefinitionsOnlyCheckbox = new Button(composite, SWT.CHECK);
      fMacroDefinitionsOnlyCheckbox.setText(Messages.SAAddFileDialog_macroDefinitionsOnly_message);
      // Spans the two remaining columns of the row.
      fMacroDefinitionsOnlyCheckbox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
      // A macro file node is a kind of include file node, so it is told apart here.
      fMacroDefinitionsOnlyCheckbox.setSelection(fSelectedFile instanceof SADefinesTab.MacroFileNode);
      return composite;
   }

   /**
    * Returns null after Cancel or before OK was pressed.
    */
   public String getIncludeFile()
   {
      return fIncludeFile;
   }

   /**
    * Meaningful only after OK; it is false until OK has been pressed once.
    */
   public boolean useMacroDefinitionsOnly()
   {
      return fMacroDefinitionsOnly;
   }

   public void validateDialog()
   {
      // For example, a path of only spaces trims to length 0 and disables OK.
      getButton(IDialogConstants.OK_ID).setEnabled(fFileText.getText().trim().length() > 0);
   }
}
