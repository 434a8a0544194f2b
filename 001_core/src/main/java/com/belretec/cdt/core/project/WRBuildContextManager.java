package com.belretec.cdt.core.project;

import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRElementChangedEvent;
import com.belretec.pb.core.api.project.IWRElementChangedListener;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRProjectStructureManager;
import com.belretec.pb.core.api.project.WRResourceEventManager;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Singleton that maps a resource to the build project whose target contents hold it. It caches
 * each project's file contents and drops the cache on resource add/remove, project open/close, or
 * a change to a description file's content.
 */
public class WRBuildContextManager implements IWRElementChangedListener, IResourceDeltaVisitor
{
    ////////////////////////////////////////////////////////////////////////////
    // Instantiation
    ////////////////////////////////////////////////////////////////////////////
    
    private WRBuildContextManager()
    {
        // Registration runs while the static field is initialized, so loading the class is enough
        // to start receiving resource events.
        WRResourceEventManager.getInstance()
              .addFirstOrderPostResourceChangedListener(this);
    }
    
    private static WRBuildContextManager fInstance =
            new WRBuildContextManager();

    public static WRBuildContextManager getInstance()
    {
        return fInstance;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    public synchronized IProject getProjectContext(IResource res)
    {
        // A null resource, or a project with no build, has no context and yields null.
        if (res != null)
        {
            IWRBuild build = WRBuildManager.getInstance().getBuild(res.getProject());
            if (build != null)
            {
                // In the Eclipse resource model every non-container resource is a file, so the
                // cast below holds for anything reaching it.
                if (res instanceof IContainer)
                {
                    //Container: its own project is the context.
                    return res.getProject();
                }
                
                //Else, assume that this resource is a file and look up its
                //context among the flexible build projects.
                return getFlexibleBuildProjectContext(build, (IFile)res); 
            }
        }
        return null;
    }
    /**
     * Search order: the file's own project first, then every other open project with a build, in
     * the order the structure manager returns them. The first project whose contents hold the file
     * wins. If none does, the own project is used only when it has no build targets; otherwise the
     * result is null.
     */
    protected IProject getFlexibleBuildProjectContext(IWRBuild build, IFile res)
    {
        //If the resource is part of its own project's build contents,
        //return the resource's associated project.
        Set<IFile> contents = getFlexibleBuildFileContents(build, res.getProject());
        if (contents.contains(res))
        {
            //We found the context to be the containing
            //flexible build project.
            return res.getProject();
        }

        //If the flexible build project is not the resources' context,
        //examine the other flexible build projects in the workspace
        //to find the matching context.
        List<IProject> projects = getAllFlexibleBuildProjects();

        //Flexible build project was already considered above; do not
        //consider it here.
        projects.remove(res.getProject());

        // The list is built fresh by getAllFlexibleBuildProjects, so removing the own project
        // above affects only this search.
        for (int i = 0; i < projects.size(); i++)
        {
            IProject project = projects.get(i);
            if (project != null)
            {
                build = WRBuildManager.getInstance().getBuild(project);
                if (build != null)
                {
                    contents = getFlexibleBuildFileContents(build, project);
                    if (contents.contains(res))
                    {
                        //We found the context to be this flexible build project.
                        return project;
                    }
                }
            }
        }
        
        //Else, if the resource's own project defines no build targets,
        //assume that project is the context; otherwise there is none.
        WRProjectPropertyManager projPropMgr = WRProjectPropertyManager.getInstance();
        List<String> targets = projPropMgr.getBuildTargets(res.getProject());
        if (targets.isEmpty())
        {
            return res.getProject();
        }
        return null;

    }
    /**
     * Only open projects with a build are returned, so a file listed only by a closed project gets
     * no context from that project.
     */
    protected List<IProject> getAllFlexibleBuildProjects()
    {
        List<IProject> contextProjects = new ArrayList<IProject>();
        List<IProject> projects =
            WRProjectStructureManager.getInstance().getAllProjects();

        for (int i = 0; i < projects.size(); i++)
        {
            IProject project = projects.get(i);
            if (project != null && project.isOpen())
            {
                IWRBuild build = WRBuildManager
                        .getInstance()
                        .getBuild(project);
                if (build != null)
                {
                    contextProjects.add(project);
                }
            }
        }
        return contextProjects;
    }

    // Filled under this manager's lock (getProjectContext), and cleared by visit under the same lock.
    private static Map<IProject, Set<IFile>> fFlexibleBuildFileContentCache =
        new HashMap<IProject, Set<IFile>>();

    protected Set<IFile> getFlexibleBuildFileContents(IWRBuild build, IProject project)
    {
        //Cache the file contents of each flexible build project.
        //The cache is cleared when projects or their description
        //files change.
        Set<IFile> contents = fFlexibleBuildFileContentCache.get(project);
        if (contents == null)
        {
            // A null result is cached as an empty set, so the contents are not fetched again until
            // the cache is invalidated.
            IFile[] files = build.getTargetContents(null);
            if (files != null)
            {
                contents = new HashSet<IFile>(Arrays.asList(files));
            }
            else
            {
                contents = Collections.emptySet();
            }
            fFlexibleBuildFileContentCache.put(project, contents);
        }
        return contents;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods:  IWRElementChangedListener
    ////////////////////////////////////////////////////////////////////////////

    public void elementChanged(IWRElementChangedEvent event)
    {
        try
        {
            // A null delta is ignored. A CoreException is swallowed so that one failing delta does
            // not stop notification.
            if (event.getDelta() != null)
                event.getDelta().accept(this);
        }
        catch (CoreException e)
        {
            //do nothing, do not want to bring down the Eclipse resource
            // notification thread upon error.
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    // Methods:  IResourceDeltaVisitor
    ////////////////////////////////////////////////////////////////////////////

    public boolean visit(IResourceDelta delta) throws CoreException
    {
        IResource resource = delta.getResource();
        if (resource != null)
        {
            // Any add or remove of a project, folder or file may change the target contents of any
            // project, so the whole cache is dropped rather than one entry.
            if ((resource instanceof IProject  ||
                 resource instanceof IFolder ||
                 resource instanceof IFile) &&
                 (delta.getKind() == IResourceDelta.ADDED ||
                  delta.getKind() == IResourceDelta.REMOVED))
            {
                // A project, folder or file add or remove invalidates
                // the cache.
                synchronized (this)
                {
                    fFlexibleBuildFileContentCache.clear();
                }
                if (resource instanceof IProject)
                    WRPreprocessorInfoManager.getInstance().updatePreprocessorInformation(resource.getProject());

                // Do not visit children
                return false;
            }
            else if (resource instanceof IProject &&
                     delta.getKind() == IResourceDelta.CHANGED &&
                     (0 != (delta.getFlags() & IResourceDelta.OPEN)))
            {
                synchronized (this)
                {
                    fFlexibleBuildFileContentCache.clear();  //the (flexible) build project was opened or closed
                }
                WRPreprocessorInfoManager.getInstance().updatePreprocessorInformation(resource.getProject());
                // Do not visit children
                return false;
            }
            else if (resource instanceof IFile &&
                     delta.getKind() == IResourceDelta.CHANGED &&
                     0 != (delta.getFlags() & IResourceDelta.CONTENT) &&
                     WRResourcePropertyManager.bIsWRProjectDescriptionFile(resource))
            {
                // Clear the cache only for the project whose WR project
                // description file changed.
                synchronized (this)
                {
                    fFlexibleBuildFileContentCache.remove(resource.getProject());
                }
                WRPreprocessorInfoManager.getInstance().updatePreprocessorInformation(resource.getProject());
                
                // Update the C index of C projects.
                try {
                    // Only projects with the C nature are reindexed. A CoreException from the
                    // nature check or the update is ignored, and the visit still returns false.
                    if(resource.getProject().hasNature("org.eclipse.cdt.core.cnature"))
                    {
        				IIndexManager indexManager =  CCorePlugin.getIndexManager();
            	        indexManager.update(new ICElement[]{CoreModel.getDefault().create(resource.getProject())}, IIndexManager.UPDATE_ALL);

        		    }
                } catch (CoreException e) {
        
        		}
                // Do not visit children
                return false;
            }
        }
        // Returning true lets the visit descend, so a description file changed inside a changed
        // project or folder still reaches the third branch.
        return true;
    }
}
