/*
 * Dialog that collects one include path and a quote-include flag, either blank for adding or
 * filled from an existing node for editing. createDialogArea builds the optional message label,
 * the path field with a Browse button, and the checkbox. validateDialog keeps OK enabled only
 * while the field holds text. When OK is pressed, buttonPressed copies the widget values into
 * fields, so callers read getIncludePath and isQuoteInclude after open returns. A Cancel press
 * leaves the path null.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.ui.activator.WRCDTUIPlugin;
import com.belretec.cdt.ui.nls.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Dialog for adding or editing a path.
 */
public class SAAddOrEditPathDialog extends Dialog
{
   private String fTitle;

   private String fMessage;

   /**
    * Null until OK copies the field text into it; any other button press resets it to null, which
    * callers can use to tell that no path was chosen.
    */
   private String fIncludePath;
   private boolean fIsQuoteInclude;

   /**
    * Created in createDialogArea; validateDialog reads it, so it must exist before that method
    * runs.
    */
   public Text fIncludePathText;

   private Button fIsQuoteIncludeCheckbox;

   /**
    * Null when adding; when set, its name prefills the path field and its type decides the initial
    * checkbox state.
    */
   private SAIncludePathsTab.IncludePathNode fSelectedIncludePathNode;

   public SAAddOrEditPathDialog(Shell parentShell, String title, String message)
   {
      super(parentShell);
      fTitle = title;
      fMessage = message;
   }

   public SAAddOrEditPathDialog(Shell parentShell, String title, String message,
         SAIncludePathsTab.IncludePathNode selectedNode)
   {
      super(parentShell);
      fTitle = title;
      fMessage = message;
      fSelectedIncludePathNode = selectedNode;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      // The widgets are read here while they still exist; super.buttonPressed closes the dialog
      // and disposes them, so the getters later return these copied values.
      if (buttonId == IDialogConstants.OK_ID)
      {
         if (fIncludePathText != null)
         {
            fIncludePath = fIncludePathText.getText();
         }
         if (fIsQuoteIncludeCheckbox != null)
         {
            fIsQuoteInclude = fIsQuoteIncludeCheckbox.getSelection();
         }
      }
      else
      {
         // Only the path is cleared; fIsQuoteInclude keeps its previous value, so a null path is
         // the signal to check.
         fIncludePath = null;
      }
      super.buttonPressed(buttonId);
   }

   @Override
   protected boolean isResizable()
   {
      return true;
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
   protected Control createContents(Composite parent) {
	   // Validation runs only after super.createContents has built both the dialog area and the
	   // button bar, because validateDialog needs the text field and the OK button.
	   Control control = super.createContents(parent);
	   validateDialog();
	   return control;
   }
	   
   @Override
   protected void createButtonsForButtonBar(Composite parent) {
	   createButton(parent, IDialogConstants.OK_ID,
			   IDialogConstants.OK_LABEL, true);
	   createButton(parent, IDialogConstants.CANCEL_ID,
			   IDialogConstants.CANCEL_LABEL, false);
   }
   
   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite composite = (Composite) super.createDialogArea(parent);
      IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
      help.setHelp(composite, "com.belretec.cdt.ui.ctx_dialog_enterMacro");

      Font font = composite.getFont();

      // Advice
      if (fMessage != null)
      {
         Label label = new Label(composite, SWT.WRAP);
         label.setText(fMessage);
         GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
               | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
         // The wrapping label fills the row, and this width hint in dialog units gives the wrap a
         // fixed preferred width instead of one long line.
         data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
         label.setLayoutData(data);
         label.setFont(parent.getFont());
      }

      // Create path name field
      composite = new Composite(composite, SWT.NONE);
      // Three columns: label, path field and Browse button; the second row holds a blank label and
      // the checkbox spanning two columns.
      GridLayout layout = new GridLayout();
      layout.numColumns = 3;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));
      composite.setFont(font);

      Label l = new Label(composite, SWT.NONE);
      l.setText(Messages.SAAddPathDialog_includePath_label);
      
      fIncludePathText = new Text(composite, SWT.SINGLE | SWT.BORDER);
      fIncludePathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      if (fSelectedIncludePathNode != null)
      {
         fIncludePathText.setText(fSelectedIncludePathNode.name);
         // Preselecting the whole name lets typing replace it at once; the tooltip shows the full
         // path when the field is too narrow.
         fIncludePathText.setSelection(0, fIncludePathText.getText().length());
         fIncludePathText.setToolTipText(fIncludePathText.getText());
      }
      fIncludePathText.addModifyListener(new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            // Events arriving while the field is not visible are ignored, so validateDialog only
            // runs once the OK button exists.
            if (e.widget instanceof Text && ((Text) e.widget).isVisible())
            {
               validateDialog();
            }
         }
      });
      
      Button browseButton = new Button(composite, SWT.PUSH);
      browseButton.setFont(composite.getFont());
      browseButton.setText(Messages.common_browseButton_label);
      GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
      browseButton.setLayoutData(data);
      // The hint is set after setLayoutData on the same GridData object, which the layout reads
      // when it runs, so 90 pixels still applies.
      data.widthHint = 90;
      browseButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            dialog.setMessage(Messages.SAAddPathDialog_SelectDirectory);
            if (fIncludePathText != null)
            {
               // The start folder is the typed path when there is one, otherwise the last folder
               // chosen here, kept in a dialog settings section that is created on first use.
               IDialogSettings ds = WRCDTUIPlugin.getDefault().getDialogSettings();
               IDialogSettings dialogSettingsSection = ds.getSection("BrowseIncludePath");
               if (dialogSettingsSection == null) {
            	   dialogSettingsSection = ds.addNewSection("BrowseIncludePath");
               }
               String currentPath = fIncludePathText.getText();
               if (currentPath.length() > 0)
               {
                  dialog.setFilterPath(currentPath);
               }
               else
               {
                  String lastUsedPath = dialogSettingsSection.get("Folder.lastUsedPath");
                  if (lastUsedPath != null) {
                	  dialog.setFilterPath(lastUsedPath);
                  }
               }
               // open returns null on cancel, leaving the field and the stored folder unchanged; a
               // chosen folder becomes both the remembered folder and the field text.
               String result = dialog.open();
               if (result != null)
               {
                  dialogSettingsSection.put("Folder.lastUsedPath", result);
                  fIncludePathText.setText(result);
                  // Moves the caret to position 0 so the beginning of a long path is shown.
                  fIncludePathText.setSelection(0);
                  fIncludePathText.setToolTipText(result);
                  validateDialog();
               }
            }
         }
      });
      
      // "empty" label. To make the position of the checkbox independent of the contents of above
      new Label(composite, SWT.NONE);
      
      fIsQuoteIncludeCheckbox = new Button(composite, SWT.CHECK);
      fIsQuoteIncludeCheckbox.setText(Messages.SAAddPathDialog_quoteInclude_message);
      data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
      data.horizontalSpan = 2;
      fIsQuoteIncludeCheckbox.setLayoutData(data);
      // Checked only when editing a quote-include node; a null node fails instanceof, so adding
      // starts unchecked.
      fIsQuoteIncludeCheckbox.setSelection(fSelectedIncludePathNode instanceof SAIncludePathsTab.QuoteIncludePathNode);

      return composite;
   }

   public String getIncludePath()
   {
      // Null before OK and after Cancel; after OK it holds non-empty text, since OK is disabled
      // while the field is empty.
      return fIncludePath;
   }

   public boolean isQuoteInclude()
   {
      // Meaningful only after OK; otherwise it holds false or a value from an earlier OK.
      return fIsQuoteInclude;
   }

   public void validateDialog()
   {
      // getButton returns null before the button bar exists, so this line would throw if called
      // earlier. Only empty text disables OK; text of spaces still enables it.
      getButton(IDialogConstants.OK_ID).setEnabled(fIncludePathText.getText().length() > 0);
   }
}
