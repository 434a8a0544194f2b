/*
 * Project property page that groups preprocessor options into three tabs (include paths, defines,
 * advanced) inside one TabFolder and writes them through WRUserInfoManager. When the page is
 * shown, it synchronizes the tabs against build specs. Apply or OK asks each tab to save before
 * the private and shared info are written and the project cache is cleared. When the project's
 * save location is read-only, the page shows a fixed warning, suppresses error messages and offers
 * a button that makes the location writable and refreshes the tabs.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.core.project.WRCDTElementSaveManager;
import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorUtils;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.cdt.ui.nls.Messages;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.dialogs.PropertyPage;

public class SAPreprocessorOptionsPropertyPage extends PropertyPage
{
   /**
    * The TabFolder used to contain the different tabs
    */
   private TabFolder fFolder;

   /**
    * The instance is created when this holder class is first loaded, that is on the first
    * getInstance call, and class initialization makes that creation happen only once.
    */
   private static class SAPreprocessorOptionsPropertyPageHolder
   {
      protected static SAPreprocessorOptionsPropertyPage fInstance;
      static {
         fInstance = new SAPreprocessorOptionsPropertyPage();
      }
   }

   public static SAPreprocessorOptionsPropertyPage getInstance()
   {
      return SAPreprocessorOptionsPropertyPageHolder.fInstance;
   }

   /**
    * List order is the order in which tabs are built, saved and synchronized.
    */
   protected ArrayList<SAAbstractPreprocessorOptionsTab> fPages = new ArrayList<SAAbstractPreprocessorOptionsTab>();

   /**
    * Mirrors whether the project's save location is read-only; setMessage and setErrorMessage
    * consult it, so it must be cleared before messages are reset.
    */
   public boolean fPropertiesAreReadOnly;

   // cached on first use
   private String fIndexerBuildSpec;

   private IProject fProject;

   /**
    * Created only for read-only projects; otherwise it stays null.
    */
   public Button fSetWriteableButton;

   @Override
   protected Control createContents(Composite parent)
   {

      Composite composite = new Composite(parent, SWT.NONE);
      composite.setFont(parent.getFont());

      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      // If initialization reports failure, no tabs are built and null is returned.
      if (!initializeInfo())
      {
         return null;
      }

      fPages.add(new SAIncludePathsTab(this));
      fPages.add(new SADefinesTab(this));
      fPages.add(new SAAdvancedTab(this));

      fFolder = new TabFolder(composite, SWT.NONE);
      fFolder.setFont(composite.getFont());

      GridData gd = new GridData(GridData.FILL_BOTH);
      fFolder.setLayoutData(gd);

      // create the contents of each tab
      Iterator<SAAbstractPreprocessorOptionsTab> itPages = fPages.iterator();
      while (itPages.hasNext())
      {
         SAAbstractPreprocessorOptionsTab page = itPages.next();
         page.createTabContents(fFolder);
      }
      fFolder.pack();
      return composite;
   }

   protected boolean initializeInfo()
   {
      fPropertiesAreReadOnly = false;

      IAdaptable element = getElement();
      // For a non-project element, fProject stays null and the page is treated as writable;
      // getProject and saveInfo then see null.
      if (element instanceof IProject)
      {
         fProject = (IProject) element;
         fPropertiesAreReadOnly = WRCDTElementSaveManager.isSaveLocationReadOnly(fProject);
      }

      return true;
   }

   public boolean checkPropertiesWritable()
   {
      return !fPropertiesAreReadOnly;
   }

   /**
    * Asks the tabs to save their settings, then writes the private and shared
    * information of the project and clears its cache.
    * 
    * @param update
    *           - not used
    * @param wasCancel
    *           - not used
    * @return always true
    */
   protected boolean saveInfo(boolean update, boolean wasCancel)
   {
      {
         // Ask the pages to save their settings
         Iterator<SAAbstractPreprocessorOptionsTab> itPages = fPages.iterator();
         while (itPages.hasNext())
         {
            SAAbstractPreprocessorOptionsTab page = itPages.next();
            // Tabs save first, so their changes are in place before the info objects are fetched
            // and written.
            page.saveInfo();
         }

         // Now write out the changes to disk

         WRPreprocessorInfo privateInfo = WRUserInfoManager.getInstance().getPrivateInfo(fProject);
         WRUserInfoManager.getInstance().savePrivateInfo(privateInfo, fProject);

         WRPreprocessorInfo sharedInfo = WRUserInfoManager.getInstance().getSharedInfo(fProject,
               WRPreprocessorInfoManager.getSubstitutionManager(getProject()));
         WRUserInfoManager.getInstance().saveSharedInfo(sharedInfo, fProject);

         // The project's cache is cleared only after both the private and the shared info are
         // saved.
         WRUserInfoManager.getInstance().clearCache(fProject);

      }
      return true;
   }

   @Override
   public boolean performOk()
   {
      // saveInfo ignores both arguments, so OK and Apply perform the same save, and OK always lets
      // the page close.
      return saveInfo(true, false);
   }

   @Override
   protected void performApply()
   {
      saveInfo(true, false);
   }

   @Override
   public void setVisible(boolean visible)
   {
      super.setVisible(visible);
      if (visible)
      {
         // Restore Defaults is disabled each time the page is shown; synchronization runs only
         // when that button exists.
         Button defaultBtn = getDefaultsButton();
         if (defaultBtn != null)
         {
            defaultBtn.setEnabled(false);
            if (fPropertiesAreReadOnly)
            {
               // Calls the superclass directly, bypassing this class's setMessage override.
               super.setMessage(Messages.SAPreprocessorOptionsPropertyPage_Warning_Readonly_message,
                     IMessageProvider.WARNING);
            }
            synchronize();
         }
      }
      return;

   }

   /**
    * Adds a button to make the properties writable if they are read-only
    */
   @Override
   protected void contributeButtons(Composite parent)
   {
      super.contributeButtons(parent);
      if (fPropertiesAreReadOnly)
      {
         Layout layout = parent.getLayout();
         if (layout instanceof GridLayout)
         {
            ((GridLayout) layout).numColumns++;
         }
         fSetWriteableButton = new Button(parent, SWT.PUSH);
         fSetWriteableButton
               .setText(Messages.SAPreprocessorOptionsPropertyPage_Make_writable_button_label);
         Dialog.applyDialogFont(fSetWriteableButton);
         fSetWriteableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
         fSetWriteableButton.addSelectionListener(new SelectionAdapter()
         {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
               makeWritable();
            }

            private void makeWritable()
            {
               if (WRCDTElementSaveManager.makeSaveLocationWritable(getProject(), getShell()))
               {
                  if (fSetWriteableButton != null)
                  {
                     fSetWriteableButton.setEnabled(false);
                  }
                  // The flag is cleared before setMessage(null) because the setMessage override
                  // would otherwise restore the read-only warning. setVisible(true) then
                  // re-synchronizes the tabs, and the table tabs refresh their buttons.
                  fPropertiesAreReadOnly = false;
                  setMessage(null);
                  setVisible(true);
                  Iterator<SAAbstractPreprocessorOptionsTab> itPages = fPages.iterator();
                  while (itPages.hasNext())
                  {
                     SAAbstractPreprocessorOptionsTab page = itPages.next();
                     if (page instanceof SAAbstractPropertyTabWithTable)
                     {
                        ((SAAbstractPropertyTabWithTable) page).updateButtons();
                     }
                  }
               }
            }
         });
      }
      return;
   }

   @Override
   public void setErrorMessage(String newMessage)
   {
      // we overwrite setErrorMessage to prevent errors from showing up if
      // properties are readonly
      if (!fPropertiesAreReadOnly)
      {
         super.setErrorMessage(newMessage);
      }
   }

   @Override
   public void setMessage(String newMessage, int newType)
   {
      // we overwrite setMessage to prevent changes to the message if properties
      // are readonly
      if (fPropertiesAreReadOnly)
      {
         // While read-only, the caller's message and type are discarded.
         super.setMessage(Messages.SAPreprocessorOptionsPropertyPage_Warning_Readonly_message,
               IMessageProvider.WARNING);
      }
      else
      {
         super.setMessage(newMessage, newType);
      }
   }

   public void synchronize()
   {
      // first synchronize all pages but the table pages, which are
      // synchronized afterwards.
      Iterator<SAAbstractPreprocessorOptionsTab> itPages = fPages
         .iterator();
      while (itPages.hasNext())
      {
         SAAbstractPreprocessorOptionsTab page = itPages.next();
         if (!(page instanceof SAAbstractPropertyTabWithTable))
         {
            page.doSynchronize(getIndexerBuildSpec());
         }
      }

      // now synchronize the table pages
      itPages = fPages.iterator();
      while (itPages.hasNext())
      {
         SAAbstractPreprocessorOptionsTab page = itPages
            .next();
         if (page instanceof SAAbstractPropertyTabWithTable)
         {
            // synchronize the table using the inspection build spec,
            // falling back to the indexer build spec if none is set.
            try
            {
               String inspectionBuildSpec = getProject().getPersistentProperty(
                  WRPreprocessorInfoManager.fInspectionBuildSpec);
               if (inspectionBuildSpec == null)
               {
                  inspectionBuildSpec = getIndexerBuildSpec();
               }
               ((SAAbstractPropertyTabWithTable) page).doSynchronize(inspectionBuildSpec);
            }
            catch (CoreException e)
            {
               // A failure reading the property skips only this table tab; the loop continues with
               // the rest.
               e.printStackTrace();
            }
         }
      }

      // re-synchronize the directory substitutions. They are related
      // to the include paths, so we must use the indexer build spec.
      WRPreprocessorInfoManager.getSubstitutionManager(getProject()).updateSubstitutions(getIndexerBuildSpec());

      return;
   }

   @Override
   public Composite createNoteComposite(Font font, Composite composite, String title, String message)
   {
      // Overridden with public visibility so code outside the page can build note composites; the
      // behavior is unchanged.
      return super.createNoteComposite(font, composite, title, message);
   }

   /**
    * Get the build configuration selected for indexing.
    * 
    * @return The indexer build configuration
    */
   protected final String getIndexerBuildSpec()
   {
      // Computed once and cached; if the lookup returns null, it is recomputed on every call.
      if (fIndexerBuildSpec == null)
      {
         fIndexerBuildSpec = WRPreprocessorUtils.getIndexerBuildSpecToUse(getProject());
      }
      return fIndexerBuildSpec;
   }

   protected final void setIndexerBuildSpec(String spec)
   {
      // Replaces the cached spec; passing null makes the next get recompute it.
      fIndexerBuildSpec = spec;
   }

   public IProject getProject()
   {
      // Null when the page element was not a project.
      return fProject;
   }
}
