/*
 * Exclusion-filter tab that tracks whether its entries were changed and, only then, requests an
 * index rebuild for the page's project on Apply or OK before the base class stores the entries.
 * Cancel with unsaved changes asks whether to save them first. setEntries sets fChanged, and a
 * save clears it.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.ui.index.WRRebuildIndexDialog;
import com.belretec.cdt.ui.nls.Messages;

import java.util.ArrayList;

import org.eclipse.cdt.core.settings.model.ICExclusionPatternPathEntry;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.ui.newui.CLocationSourceTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

public class SAExclusionFiltersTab extends CLocationSourceTab
{
   /**
    * Set by setEntries and cleared after Apply or OK; while false, Apply, OK and the cancel
    * question do nothing.
    */
   private boolean fChanged = false;

   @Override
   public void createControls(Composite parent)
   {
      super.createControls(parent);

      setBackgroundText(""); //$NON-NLS-1$
      canBeVisible();
   }

   @Override
   public void performApply(ICResourceDescription src, ICResourceDescription dst)
   {
      if (!fChanged)
      {
         return;
      }

      // The rebuild request comes before super.performApply stores the entries; clearing the flag
      // afterwards makes a second Apply a no-op.
      rebuildIndex();

      super.performApply(src, dst);

      fChanged = false;
   }

   @Override
   protected void performOK()
   {
      if (!fChanged)
      {
         return;
      }

      rebuildIndex();

      super.performOK();

      fChanged = false;
   }

   @Override
   protected void performCancel()
   {
      // Answering yes runs performOK, which rebuilds and saves; either way the base cancel runs
      // afterwards.
      if (fChanged
            && MessageDialog.openQuestion(usercomp.getShell(), Messages.SAExclusionFilterPage_cancel_title,
                  Messages.SAExclusionFilterPage_cancel_message))
         performOK();

      super.performCancel(); // to close it
   }

   @Override
   public void setEntries(ICResourceDescription cfgd, ICExclusionPatternPathEntry[] data)
   {
      fChanged = true;
      super.setEntries(cfgd, data);
   }

   private void rebuildIndex()
   {
      ArrayList<IProject> projects = new ArrayList<IProject>();
      // A one-element list, because the rebuild dialog takes a list of projects.
      projects.add(this.page.getProject());
      WRRebuildIndexDialog.rebuildIndex(this.usercomp.getShell(), projects);
   }
}
