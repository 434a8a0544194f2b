/*
 * A property-page tab that shows include paths as a tree under the private, team-shared,
 * managed-build and compiler built-in roots, and lets the user change only the private and
 * team-shared lists. initializeData fills fData, keyed by root node, from user info, managed build
 * info and compiler inspection info, with quote-include nodes placed before regular ones.
 * doSynchronize reloads just the two read-only roots for a chosen build spec. Each button handler
 * changes a node list in fData and then refreshes fTreeViewer, and updateButtons decides which
 * actions are enabled from the root of the selection and from whether properties are writable.
 * saveInfo writes the two editable lists back in substituted form, split into local (quote) and
 * regular include paths.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.core.project.WRBuildInfoManager;
import com.belretec.cdt.core.project.WRBuildUtils;
import com.belretec.cdt.core.project.WRCompilerInspectionInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorUtils;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.cdt.ui.activator.WRCDTUIImageRegistry;
import com.belretec.cdt.ui.activator.WRCDTUIPlugin;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.resources.core.util.Utils;
import com.belretec.resources.ui.substitution.SubstitutionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SAIncludePathsTab extends SAAbstractPropertyTabWithTable {
  /**
   * Shared empty result the content provider returns when a root has no children or the input is
   * not an ArrayList, so no new array is built on each call.
   */
  static final Object[] NOELEM = new Object[0];

  // Additional button in the default button area.
  private Button fAddPathButton;

  // Additional buttons in the default move buttons area, containing Remove,
  // Edit, Move Up and Move Down.
  private Button fUpButton;
  private Button fDownButton;

  /**
   * Constructor
   */
  protected SAIncludePathsTab(SAPreprocessorOptionsPropertyPage container) {
    super(container);
  }

  @Override
  protected String getTabLabel() {
    return Messages.SAIncludePathsTab_Tab_label;
  }

  @Override
  protected String getHelpId() {
    return "com.belretec.cdt.ui.ctx_props_includePaths"; //$NON-NLS-1$
  }

  /**
   * Column 0 shows the stored path, or its substituted form; column 1 shows the fully expanded
   * location, as IncludesLabelProvider.update fills them. Any other index gets null.
   */
  @Override
  protected String getColumnLabel(int colIndex) {
    if (colIndex == 0) {
      return Messages.SAIncludePathsTab_Table_column_1_label;
    } else if (colIndex == 1) {
      return Messages.SAIncludePathsTab_Table_column_2_label;
    }
    return null;
  }

  @Override
  protected ITreeContentProvider createContentProvider() {
    return new IncludesContentProvider();
  }

  @Override
  protected CellLabelProvider createLabelProvider(int colIndex) {
    return new IncludesLabelProvider(colIndex);
  }

  /**
   * Wraps each string in a node bound to parentNode and the project, keeping the array order so
   * the tree and a later save keep the stored order.
   */
  private ArrayList<IncludePathNode> createIncludePathNodes(RootNode parentNode, String[] includePaths) {
    ArrayList<IncludePathNode> includePathNodes = new ArrayList<IncludePathNode>();
    for (String includePath : includePaths) {
      includePathNodes.add(new IncludePathNode(parentNode, includePath, getProject()));
    }
    return includePathNodes;
  }

  /**
   * Same as createIncludePathNodes, but builds quote nodes; loadInfo puts these ahead of the
   * regular nodes of the same root.
   */
  private ArrayList<QuoteIncludePathNode> createQuoteIncludePathNodes(RootNode parentNode, String[] quoteIncludePaths) {
    ArrayList<QuoteIncludePathNode> quoteIncludePathNodes = new ArrayList<QuoteIncludePathNode>();
    for (String includePath : quoteIncludePaths) {
      quoteIncludePathNodes.add(new QuoteIncludePathNode(parentNode, includePath, getProject()));
    }
    return quoteIncludePathNodes;
  }

  @Override
  protected void createAddButtons(Composite parent) {
    fAddPathButton = createPushButton(parent, Messages.SAIncludePathsTab_addPath_button_label);
    fAddPathButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        onAddPath();
      }
    });
  }

  @Override
  protected void createAdditionalButtons(Composite parent) {
    // Move Up
    fUpButton = createPushButton(parent, Messages.SAIncludePathsTab_up_button_label);
    fUpButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        onMoveUp();
      }
    });

    // Move Down
    fDownButton = createPushButton(parent, Messages.SAIncludePathsTab_down_button_label);
    fDownButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        onMoveDown();
      }
    });

  }

  /**
   * Every action button is first disabled, then enabled from the selection. A change is allowed
   * when the selection's root is the private node, or the team-shared node while the container
   * reports its properties writable. Edit, Substitute, Up and Down also need exactly one selected
   * node. Share only works from private and Unshare only from team-shared, and both also need
   * writable properties.
   */
  @Override
  protected void updateButtons() {
    // apply default rules
    fRemoveButton.setEnabled(false);
    fEditButton.setEnabled(false);
    // The move buttons come from createAdditionalButtons, so updateButtons may run before they
    // exist; the null checks cover that.
    if (fUpButton != null) {
      fUpButton.setEnabled(false);
    }
    if (fDownButton != null) {
      fDownButton.setEnabled(false);
    }
    fShareButton.setEnabled(false);
    fUnshareButton.setEnabled(false);
    fSubstituteButton.setEnabled(false);

    // get selection
    ArrayList<Node> selectedNodes = getSelectedNodes();
    if (selectedNodes.size() > 0) {

      // root of all selected elements
      RootNode rootNode = getParentOfSelectedNodes(selectedNodes);
      if (rootNode != null) {
        // Remove
        fRemoveButton.setEnabled(((rootNode == fPrivateNode) || ((rootNode == fTeamSharedNode) && getContainer()
            .checkPropertiesWritable())));
        if (selectedNodes.size() == 1) {
          fEditButton.setEnabled(((rootNode == fPrivateNode) || ((rootNode == fTeamSharedNode) && getContainer()
              .checkPropertiesWritable())));
          fSubstituteButton.setEnabled(((rootNode == fPrivateNode) || ((rootNode == fTeamSharedNode) && getContainer()
              .checkPropertiesWritable())));
          ArrayList<Node> nodes = null;
          if (rootNode == fPrivateNode) {
            nodes = fData.get(fPrivateNode);
          } else if (rootNode == fTeamSharedNode) {
            nodes = fData.get(fTeamSharedNode);
          }
          if (nodes != null) {
            // Finds the selected node by identity in its root's list; idx stays 0 if the node is
            // not found.
            int idx = 0;
            for (int i = 0; i < nodes.size(); ++i) {
              if (nodes.get(i) == selectedNodes.get(0)) {
                idx = i;
                break;
              }
            }
            if (fUpButton != null) {
              // Example: with three nodes and the first one selected, idx is 0, so Up stays
              // disabled and Down is enabled because 0 < 2.
              fUpButton.setEnabled((idx > 0) && ((rootNode == fPrivateNode) || ((rootNode == fTeamSharedNode) && getContainer()
                  .checkPropertiesWritable())));
            }
            if (fDownButton != null) {
              fDownButton.setEnabled((idx < nodes.size() - 1) && ((rootNode == fPrivateNode) || ((rootNode == fTeamSharedNode) && getContainer()
                  .checkPropertiesWritable())));
            }
          }
        }
        // Share
        fShareButton.setEnabled((rootNode == fPrivateNode) && getContainer().checkPropertiesWritable());
        // Unshare
        fUnshareButton.setEnabled((rootNode == fTeamSharedNode) && getContainer().checkPropertiesWritable());
      }
    }
  }

  /**
   * Appends one path from the dialog to the end of the private list, as a quote or regular node
   * depending on the dialog's choice. It then refreshes the whole tree and selects the new node.
   */
  protected void onAddPath() {
    SAAddOrEditPathDialog dialog = new SAAddOrEditPathDialog(getShell(), Messages.SAAddPathDialog_title,
        Messages.SAAddPathDialog_message);
    if (dialog.open() == Window.OK) {
      ArrayList<Node> nodes = fData.get(fPrivateNode);
      // The private root has no list when initializeData found no build info, so a list is created
      // here and stored by the put below.
      if (nodes == null) {
        nodes = new ArrayList<Node>();
      }

      Node newNode = null;
      String path = dialog.getIncludePath();
      IResource res = Utils.getResource(new Path(path));
      // A workspace resource of this project whose location lies outside the project location is
      // stored as its project-relative path. Anything else is kept as typed, apart from slashify
      // below.
      if ((res != null) && (res.getProject() != null) && res.getProject().equals(getProject()) && (!res.getProjectRelativePath().isEmpty())
          && (!getProject().getLocation().isPrefixOf(res.getLocation()))) {
        // this is something under the project but not under its project
        // location so convert into substitutable form:
        path = res.getProjectRelativePath().toOSString();
      }
      if (dialog.isQuoteInclude()) {
        newNode = new QuoteIncludePathNode(fPrivateNode, Utils.slashify(path), getProject());
      } else {
        newNode = new IncludePathNode(fPrivateNode, Utils.slashify(path), getProject());

      }
      nodes.add(newNode);
      fData.put(fPrivateNode, nodes);

      // Refresh the view
      fTreeViewer.refresh();
      fTreeViewer.setSelection(new StructuredSelection(newNode));
    }
  }

  @Override
  protected void onAddFromCommand() {
    SAAddFromCommandDialog dialog = new SAAddFromCommandDialog(getShell(), Messages.SAAddFromCommandDialog_title,
        Messages.SAAddFromCommandDialog_paths_message, this);

    if (dialog.open() == Window.OK) {
      ArrayList<IncludePathNode> newIncludePaths = dialog.getIncludePaths();
      ArrayList<QuoteIncludePathNode> newQuotePaths = dialog.getQuoteIncludePaths();
      ArrayList<Node> nodes = fData.get(fPrivateNode);
      if (nodes == null) {
        nodes = new ArrayList<Node>();
      }
      for (IncludePathNode node : newIncludePaths) {
        nodes.add(node);
      }
      for (QuoteIncludePathNode node : newQuotePaths) {
        nodes.add(node);
      }
      fData.put(fPrivateNode, nodes);

      // Refresh the view
      fTreeViewer.refresh();
    }
  }

  /**
   * Step -1 swaps the single selected path with the one above it; moveElement ignores it at the
   * top.
   */
  protected void onMoveUp() {
    moveElement(-1);
  }

  /**
   * Step +1 swaps with the node below; moveElement ignores it at the end of the list.
   */
  protected void onMoveDown() {
    moveElement(1);
  }

  @Override
  protected void onRemove() {
    removeSelectedNodes();
  }

  /**
   * Replaces the single selected path node with a newly built one at the same index of its root's
   * list. Because the node is rebuilt, an edit can turn a regular path into a quote path or the
   * other way round. QuoteIncludePathNode extends IncludePathNode, so both kinds pass the
   * instanceof check.
   */
  @Override
  protected void onEdit() {
    // figure out which element is selected
    ArrayList<Node> selectedNodes = getSelectedNodes();
    if (selectedNodes.size() == 1 && selectedNodes.get(0) instanceof IncludePathNode) {
      IncludePathNode selectedNode = (IncludePathNode) selectedNodes.get(0);
      SAAddOrEditPathDialog dialog = new SAAddOrEditPathDialog(getShell(), Messages.SAEditPathDialog_title,
          Messages.SAEditPathDialog_message, selectedNode);
      if (dialog.open() == Window.OK) {
        RootNode parent = getParentOfSelectedNodes(selectedNodes);
        ArrayList<Node> nodes = fData.get(parent);
        int idx = indexOfNode(nodes, selectedNode);
        IncludePathNode newNode = null;
        if (dialog.isQuoteInclude()) {
          newNode = new QuoteIncludePathNode(parent, Utils.slashify(dialog.getIncludePath()), getProject());
        } else {
          newNode = new IncludePathNode(parent, Utils.slashify(dialog.getIncludePath()), getProject());
        }
        // Removing and then inserting at the same idx keeps the path's position in the list.
        nodes.remove(idx);
        nodes.add(idx, newNode);
        fData.put(parent, nodes);
        // Refresh the viewer
        fTreeViewer.refresh(parent);
        fTreeViewer.setSelection(new StructuredSelection(newNode));
      }
    }
  }

  @Override
  protected void onShare() {
    // Moves the selection from the private root to the team-shared root through the shared helper;
    // unshare passes the roots the other way round.
    shareUnshareElement(fPrivateNode, fTeamSharedNode);
  }

  @Override
  protected void onUnshare() {
    shareUnshareElement(fTeamSharedNode, fPrivateNode);
  }

  @Override
  protected void onSubstitute() {
    // fSubstitutionDialog is opened again on each click; only OK applies the substitution to the
    // selected node.
    if (fSubstitutionDialog.open() == Window.OK) {
      onUpdateSubstitution(fSubstitutionDialog);
    }
  }

  /**
   * Swaps one selected path with its neighbour step places away. Root nodes in the selection are
   * dropped, and nothing happens unless exactly one path remains. Example: list [A,B,C] with B
   * selected and step -1 gives idx 1 and target 0, so the list becomes [B,A,C]. Steps past either
   * end change nothing.
   */
  private void moveElement(int step) {
    IStructuredSelection selection = getSelection();
    if (selection != null) {
      List<?> objs = selection.toList();
      ArrayList<IncludePathNode> nodes = new ArrayList<IncludePathNode>(objs.size());
      for (Object obj : objs) {
        if (obj instanceof IncludePathNode) {
          nodes.add((IncludePathNode) obj);
        }
      }
      if (nodes.size() == 1) {
        IncludePathNode path = nodes.get(0);
        // Only private and team-shared lists are looked up, so paths under the managed-build or
        // compiler roots leave nodesList null and are never moved.
        RootNode rootNode = path.parent;
        ArrayList<Node> nodesList = null;
        if (rootNode == fPrivateNode) {
          nodesList = fData.get(fPrivateNode);
        } else if (rootNode == fTeamSharedNode) {
          nodesList = fData.get(fTeamSharedNode);
        }

        if (nodesList != null) {
          int idx = 0;
          for (int i = 0; i < nodesList.size(); ++i) {
            if (nodesList.get(i) == nodes.get(0)) {
              idx = i;
              break;
            }
          }
          if ((idx + step >= 0) && (idx + step < nodesList.size())) {
            Node nodeToReplace = nodesList.get(idx + step);
            nodesList.set(idx, nodeToReplace);
            nodesList.set(idx + step, path);

            // Refresh the tree view
            fTreeViewer.refresh(rootNode);
            // The original selection object is restored and revealed; it still points to the same
            // moved node.
            fTreeViewer.setSelection(selection, true);
          }
        }
      }
    }
  }

  // Content provider for the tree view
  class IncludesContentProvider implements ITreeContentProvider {

    /**
     * Children come straight from fData for the root; a root with no list or an empty list reports
     * none, which matches hasChildren.
     */
    @Override
    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof RootNode) {
        ArrayList<Node> nodes = fData.get(parentElement);
        if (nodes != null && (nodes.size() > 0)) {
          return nodes.toArray();
        }
      }
      return NOELEM;
    }

    /**
     * Only path nodes report a parent, so roots are the top level of the tree.
     */
    @Override
    public Object getParent(Object element) {
      if (element instanceof IncludePathNode) {
        return ((IncludePathNode) element).parent;
      }
      return null;
    }

    @Override
    public boolean hasChildren(Object element) {
      if (element instanceof RootNode) {
        ArrayList<Node> nodes = fData.get(element);
        if (nodes != null && nodes.size() > 0) {
          return true;
        }
      }
      return false;
    }

    /**
     * The viewer input is expected to be an ArrayList of root nodes; any other input shows an
     * empty tree.
     */
    @Override
    public Object[] getElements(Object inputElement) {
      if (inputElement instanceof ArrayList) {
        return ((ArrayList<?>) inputElement).toArray();
      }
      return NOELEM;
    }

    @Override
    public void dispose() {
      // Empty block override method
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // Empty block override method
    }
  }

  // Label provider for the tree view
  class IncludesLabelProvider extends CellLabelProvider {

    /**
     * One instance is made per column. The three disabled icons below are new images derived from
     * the registry images with SWT.IMAGE_DISABLE and belong to this provider, so dispose frees
     * only them. Building them needs the shell's display when the provider is constructed.
     */
    private final Image ICON_OBJS_INCLUDES_CONTAINER = WRCDTUIPlugin.getDefault().getImage(
        WRCDTUIImageRegistry.ICON_OBJS_INCLUDES_CONTAINER);

    private final Image ICON_OBJS_INCLUDES_FOLDER = WRCDTUIPlugin.getDefault().getImage(
        WRCDTUIImageRegistry.ICON_OBJS_INCLUDES_FOLDER);

    private final Image ICON_OBJS_QUOTE_INCLUDES_FOLDER = WRCDTUIPlugin.getDefault().getImage(
        WRCDTUIImageRegistry.ICON_OBJS_QUOTE_INCLUDES_FOLDER);

    private final Image ICON_OBJS_INCLUDES_CONTAINER_DISABLED = new Image(getShell().getDisplay(),
        ICON_OBJS_INCLUDES_CONTAINER, SWT.IMAGE_DISABLE);

    private final Image ICON_OBJS_INCLUDES_FOLDER_DISABLED = new Image(getShell().getDisplay(),
        ICON_OBJS_INCLUDES_FOLDER, SWT.IMAGE_DISABLE);

    private final Image ICON_OBJS_QUOTE_INCLUDES_FOLDER_DISABLED = new Image(getShell().getDisplay(),
        ICON_OBJS_QUOTE_INCLUDES_FOLDER, SWT.IMAGE_DISABLE);

    /**
     * Chooses what update and getToolTipText show: 0 for the stored path column, 1 for the
     * expanded column.
     */
    private int fColumnIndex = 0;

    public IncludesLabelProvider(int columnIndex) {
      fColumnIndex = columnIndex;
    }

    /**
     * In column 0 the tooltip is the compiler option, "-iquote" or "-I", joined directly to the
     * substituted path with no space. In column 1 a regular path shows its fully expanded
     * location, while a quote path shows just the unquoted raw path. Elements that are not path
     * nodes get no tooltip.
     */
    @Override
    public String getToolTipText(Object element) {
      if (element instanceof IncludePathNode) {
        IncludePathNode node = (IncludePathNode) element;
        String path = Utils.unquote(node.getRawPath());
        if (element instanceof QuoteIncludePathNode) { // Quote Include
          if (fColumnIndex == 0) {
            StringBuilder tip = new StringBuilder();
            tip.append("-iquote").append(WRPreprocessorInfoManager.getSubstitutionManager(getProject()).substitute(path)); //$NON-NLS-1$
            return tip.toString();
          }
          return path;
        } else {
          // Regular include
          if (fColumnIndex == 0) {
            StringBuilder tip = new StringBuilder();
            tip.append("-I").append(WRPreprocessorInfoManager.getSubstitutionManager(getProject()).substitute(path)); //$NON-NLS-1$
            return tip.toString();
          } else if (fColumnIndex == 1) {
            String expanded = WRPreprocessorInfoManager.getSubstitutionManager(getProject()).expandSubstitutions(path);
            expanded = Utils.expandProjectPath(getProject(), new Path(expanded)).toOSString();
            expanded = Utils.slashify(expanded);
            return expanded;

          }
          return path;
        }
      }
      return null;
    }

    /**
     * Root rows are labelled only in column 0. For path rows, the raw path is unquoted, an empty
     * path becomes ".", and the expanded form is built by expanding substitutions and then
     * resolving against the project. Column 0 shows the raw form and column 1 the expanded one.
     * Colour and icon depend on the root first and then on what the expanded path points to on
     * disk.
     */
    @Override
    public void update(ViewerCell cell) {
      Object element = cell.getElement();
      String path = null;
      if (element instanceof RootNode) {
        if (fColumnIndex == 0) {
          cell.setText(getRootNodeLabel((RootNode) element));
          // Managed-build and compiler roots are read-only, so they are drawn in dark grey with
          // the disabled container icon.
          if ((element == fManagedBuildNode) || (element == fCompilerBuiltinNode)) {
            cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            cell.setImage(ICON_OBJS_INCLUDES_CONTAINER_DISABLED);
          } else {
            cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
            cell.setImage(ICON_OBJS_INCLUDES_CONTAINER);
          }
        } else {
          // Column 1 deals only with paths
          cell.setImage(null);
        }
      } else if (element instanceof IncludePathNode) {
        path = ((IncludePathNode) element).getRawPath();
        path = Utils.unquote(path);
        if (path.length() == 0) {
          path = "."; //$NON-NLS-1$
        }
        String expanded = WRPreprocessorInfoManager.getSubstitutionManager(getProject()).expandSubstitutions(path);
        expanded = Utils.expandProjectPath(getProject(), new Path(expanded)).toOSString();
        expanded = Utils.slashify(expanded);
        path = Utils.slashify(path);
        // Show absolute paths in substituted form when a substitution applies.
        File rawFile = new File(path);
        // Only raw paths that are absolute are replaced by their substituted form, and only when
        // substitution changes them (compared ignoring case). Relative paths stay as typed.
        if (rawFile.isAbsolute()) {
          String substitutedForm = WRPreprocessorInfoManager.getSubstitutionManager(getProject()).substitute(expanded);
          if (!substitutedForm.equalsIgnoreCase(expanded)) {
            path = substitutedForm;
          }
        }
        // The existence and file checks use the expanded path, so a path whose substitutions
        // resolve to a missing place is flagged.
        File file = new File(expanded);

        if (fColumnIndex == 0) {
          cell.setText(path);
        } else {
          cell.setText(expanded);
        }
        // The read-only root check comes before the existence check, so a missing path under these
        // roots is greyed rather than shown in the error colour.
        if ((((IncludePathNode) element).parent == fManagedBuildNode) || (((IncludePathNode) element).parent == fCompilerBuiltinNode)) {
          cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
          if (fColumnIndex == 0) {
            if (element instanceof QuoteIncludePathNode) { // Quote Include
              cell.setImage(ICON_OBJS_QUOTE_INCLUDES_FOLDER_DISABLED);
            } else {
              // Regular include
              cell.setImage(ICON_OBJS_INCLUDES_FOLDER_DISABLED);
            }
          }
        } else if (!file.exists()) {
          cell.setForeground(JFaceResources.getColorRegistry().get("ERROR_COLOR")); //$NON-NLS-1$
          if (fColumnIndex == 0) {
            cell.setImage(ICON_OBJS_FIXABLE_ERROR);
          }
        } else if (file.isFile()) {
          cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
          if (fColumnIndex == 0) {
            cell.setImage(ICON_OBJS_TUNIT_HEADER);
          }
        } else {
          cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
          if (fColumnIndex == 0) {
            if (element instanceof QuoteIncludePathNode) { // Quote Include
              cell.setImage(ICON_OBJS_QUOTE_INCLUDES_FOLDER);
            } else {
              // Regular include
              cell.setImage(ICON_OBJS_INCLUDES_FOLDER);
            }
          }
        }
      } else {
        cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        cell.setImage(null);
      }
    }

    /**
     * Disposes the disabled icons this label provider created.
     */
    @Override
    public void dispose() {
      ICON_OBJS_INCLUDES_CONTAINER_DISABLED.dispose();
      ICON_OBJS_INCLUDES_FOLDER_DISABLED.dispose();
      ICON_OBJS_QUOTE_INCLUDES_FOLDER_DISABLED.dispose();
      super.dispose();
    }
  }

  // Model node for a path
  static class IncludePathNode extends Node {
    public IncludePathNode(RootNode parent, String path, IProject project) {
      this.parent = parent;
      this.name = path;
      this.project = project;
    }

    @Override
    public String toString() {
      return this.name;
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }

    public String getRawPath() {
      return name;
    }

    /**
     * Maps the empty path to "." for comparison; getRawPath keeps the empty string.
     */
    public String getFormattedPath() {
      if (name.length() == 0) {
        return "."; //$NON-NLS-1$
      }
      return name;
    }

    public IProject getProject() {
      return project;
    }

    /**
     * Changes the node in place; onUpdateSubstitution uses it so the node keeps its position and
     * its parent.
     */
    public void setRawPath(String path) {
      name = path;
    }

    @Override
    public boolean equals(Object object) {
      if (object instanceof IncludePathNode) {
        IncludePathNode path = (IncludePathNode) object;
        return WRPreprocessorInfoManager.getSubstitutionManager(getProject()).expandSubstitutions(path.getFormattedPath())
            .equalsIgnoreCase(WRPreprocessorInfoManager.getSubstitutionManager(getProject()).expandSubstitutions(getFormattedPath()));
      }
      return false;
    }
  }

  // Model node for a quote path
  static class QuoteIncludePathNode extends IncludePathNode {
    public QuoteIncludePathNode(RootNode parent, String path, IProject project) {
      super(parent, path, project);
    }
  }

  /**
   * Invoked after performing a substitution on the selected include path node. Update the view.
   */
  public void onUpdateSubstitution(SubstitutionDialog dialog) {
    if (dialog == null) {
      return;
    }
    ArrayList<Node> selectedNodes = getSelectedNodes();
    if (selectedNodes.size() == 1) {
      Node selectedNode = selectedNodes.get(0);
      if (selectedNode instanceof IncludePathNode) {
        IncludePathNode selectedPathNode = (IncludePathNode) selectedNode;
        String expandedPath = WRPreprocessorInfoManager.getSubstitutionManager(getProject()).expandSubstitutions(
            selectedPathNode.getRawPath());
        selectedPathNode.setRawPath(WRPreprocessorInfoManager.getSubstitutionManager(getProject()).substitute(expandedPath));
        fTreeViewer.refresh(selectedPathNode.parent);
        fTreeViewer.setSelection(new StructuredSelection(selectedPathNode));
      }
      updateButtons();
    }
  }

  @Override
  protected void initializeData() {
    // When the build gives no build info, no root is loaded, so fData has no entry for any of the
    // four roots.
    IWRBuild build = WRBuildManager.getInstance().getBuild(getProject());
    IWRBuildInterfaces.IBuildInfo buildInfo = WRBuildUtils.getBuildInfo(build, getProject());

    if (buildInfo != null) {

      // Add private include paths.
      WRPreprocessorInfo privateInfo = WRUserInfoManager.getInstance().getPrivateInfo(
          getProject());
      loadInfo(privateInfo, fPrivateNode);

      // Add shared user include paths.
      WRPreprocessorInfo sharedInfo = WRUserInfoManager.getInstance()
          .getSharedInfo(getProject(), WRPreprocessorInfoManager.getSubstitutionManager(getProject()));
      loadInfo(sharedInfo, fTeamSharedNode);

      // Use the Managed Build Indexer information
      WRPreprocessorInfo managedBuildInfo = WRBuildInfoManager
          .getInstance().getManagedBuildInfo(build, buildInfo, null,
              WRPreprocessorUtils.getIndexerBuildSpecToUse(getProject()));
      loadInfo(managedBuildInfo, fManagedBuildNode);

      // Compiler (Built-in)
      WRPreprocessorInfo compilerInfo = WRCompilerInspectionInfoManager
          .getInstance().getCompilerInspectionInfo(build, buildInfo, null);
      loadInfo(compilerInfo, fCompilerBuiltinNode);

    }
  }

  /**
   * Replaces the root's list with the quote paths followed by the regular paths. A null info
   * leaves whatever list the root had before.
   */
  private void loadInfo(WRPreprocessorInfo info, RootNode rootNode) {
    if (info != null) {
      ArrayList<Node> nodes = new ArrayList<Node>();
      nodes.addAll(createQuoteIncludePathNodes(rootNode, info.getLocalIncludePath()));
      nodes.addAll(createIncludePathNodes(rootNode, info.getIncludePaths()));
      fData.put(rootNode, nodes);
    }
  }

  @Override
  public void doSynchronize(String selectedSpec) {
    IWRBuild build = WRBuildManager.getInstance().getBuild(getProject());
    IWRBuildInterfaces.IBuildInfo buildInfo = WRBuildUtils.getBuildInfo(build, getProject());
    if (buildInfo != null) {
      // Update Managed Build Info and Compiler (Built-in)
      WRPreprocessorInfo managedBuildInfo = WRBuildInfoManager
          .getInstance().getManagedBuildInfo(build, buildInfo, null, selectedSpec);
      loadInfo(managedBuildInfo, fManagedBuildNode);
      WRPreprocessorInfo compilerInfo = WRCompilerInspectionInfoManager
          .getInstance().getCompilerInspectionInfo(build, buildInfo, null);
      loadInfo(compilerInfo, fCompilerBuiltinNode);
      refreshView();
    }
    
  }

  @Override
  protected void saveInfo() {
    WRPreprocessorInfo privateInfo = WRUserInfoManager.getInstance().getPrivateInfo(
        getProject());
    saveInfo(privateInfo, fPrivateNode);

    WRPreprocessorInfo sharedInfo = WRUserInfoManager.getInstance()
        .getSharedInfo(getProject(), WRPreprocessorInfoManager.getSubstitutionManager(getProject()));
    saveInfo(sharedInfo, fTeamSharedNode);
  }

  /**
   * Splits the root's mixed list by node type into local (quote) and regular include paths,
   * keeping the relative order within each kind, and substitutes each raw path before storing.
   * Each array replaces the info's previous array.
   */
  private void saveInfo(WRPreprocessorInfo info, RootNode rootNode) {
    // A root that initializeData did not load (no build info) is not saved.
    if (info != null && fData.get(rootNode) != null) {
    	List<String> localPaths = new ArrayList<String>();	
    	List<String> includePaths = new ArrayList<String>();
    	for (Node node : fData.get(rootNode)) {
    		// The quote check has to come first because QuoteIncludePathNode is also an
    		// IncludePathNode; reversed, every quote path would be saved as a regular include.
    		if (node instanceof QuoteIncludePathNode) {
    			String path = WRPreprocessorInfoManager.getSubstitutionManager(getProject()).substitute(((QuoteIncludePathNode) node).getRawPath());
                localPaths.add(path);
    		} else if (node instanceof IncludePathNode) {
    			String path = WRPreprocessorInfoManager.getSubstitutionManager(getProject()).substitute(((IncludePathNode) node).getRawPath());
    			includePaths.add(path);
    		}     
    	}	
    	// The arrays are sized exactly to the lists, so toArray fills them without making a new
    	// array; an empty list produces an empty array, not null.
    	String[] includePathsCopy = new String[includePaths.size()];
        includePaths.toArray(includePathsCopy);
    	info.setIncludePaths(includePathsCopy);
       
        String[] localIncludePathsCopy = new String[localPaths.size()];
        localPaths.toArray(localIncludePathsCopy);
        info.setLocalIncludePaths(localIncludePathsCopy);     
    }
  }
}
