package com.belretec.cdt.ui.errorparser;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.pb.ui.errorparser.IWBErrorParserManager;
import com.belretec.pb.ui.errorparser.WRErrorParserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParserNamed;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * This class is a bridge between the CDT IErrorParser system and WR.
 * <p>
 * Instances of this class maintain a reference to a single CDT {@link ErrorParserManager} instance, <em>fProjectEPM</em>
 * that is associated with the project, and working directory, currently being processed.
 * 
 */
@SuppressWarnings("restriction")
public class WBCDTErrorParserManager implements IWBErrorParserManager, IMarkerGenerator {

    /**
     * CDT ErrorParserManager for the current project and working directory.
     */
    private ErrorParserManager fProjectEPM = null;

    /**
     * Whether error parsing is disabled for the current project type, in which case placeholder markers are used.
     */
    private boolean fbDisabledProjectType = false;

    /**
     * Current line being processed by this instance.
     */
    private String fCurrentLine = null ;

    /**
     * Offset of current line being processed by this instance.
     */
    private int fOffset;
    
    /**
     * Severity level of current line.
     */
    private int fSeverity = -1;
    
    /**
     * Constructor.
     */
    public WBCDTErrorParserManager() {
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation uses the CDT error parser framework.  It simply provides the Strings of all known
     * available error parser IDs.  No attempt is made to determine what error parsers should be used on the current
     * project and working directory.
     */
    public String []getAllErrorParserIds() {
        // Returns the IDs of every registered parser, including those the current project does not
        // enable.
        return ErrorParserManager.getErrorParserAvailableIds() ;
    }
    
    /**
     * {@inheritDoc}.
     * <p>
     * This implementation uses the CDT error parser framework.  It provides a map of error parser IDs to Strings
     * containing the name of each error parser.
     * 
     * @return  A Map from error parser IDs to the IErrorParser.getName() value for that ID.
     */
    public Map<String, String>getErrorParserNameMap() {
        HashMap<String, String> errorParserMap = new HashMap<String, String>();
        // The map gets one entry per available ID. Each value is the name reported by a copy of
        // that parser.
        for (String id : getAllErrorParserIds()) {
            IErrorParserNamed errorParser = ErrorParserManager.getErrorParserCopy(id);
            errorParserMap.put(id, errorParser.getName());
        }
        return errorParserMap;
    }
        
    /**
     * {@inheritDoc}.
     * <p>
     * This method remembers the line provided, as well as the file offset, and passes the line to the
     * project's {@link ErrorParserManager}.  The severity returned is that of the last marker generated for the line,
     * or -1 if none was generated.
     */
    public int processLine(String line, int offSet) {
        
        // Store these before delegating. The CDT manager calls back into addMarker on this
        // instance, which reads fCurrentLine for the full-line attribute and fOffset for the
        // offset listener.
        fCurrentLine = line;
        fOffset = offSet;
        // Reset so that a line producing no marker returns -1. Each addMarker call overwrites
        // this, so the result is the severity of the last marker created for this line.
        fSeverity = -1;

        // Before setCurrentProject has run there is no manager, so the line is not parsed and -1
        // is returned.
        if (fProjectEPM != null) {
            fProjectEPM.processLine(line);                    
        }
        return fSeverity;
    }

    /**
     * {@inheritDoc}.
     * <p>
     * This method creates an {@link ErrorParserManager} instance by extracting error parser IDs 
     * from the Project by calling {@link WRErrorParserFactory#calculateEnabledParsers(IProject)} and passing the result
     * to the {@code ErrorParserManager} constructor.  The created instance is then used to process build output.
     */
    public void setCurrentProject(IProject project, IPath workingDirectory) {

        String[] parserIDs = WRErrorParserFactory.calculateEnabledParsers(project);
        
        // A null working directory falls back to the project location. If that is null too, the
        // CDT manager is given a null URI.
        if (workingDirectory == null) {
            workingDirectory = project.getLocation();
        }
        
        // Passing this as the marker generator routes every problem found by the enabled parsers
        // to addMarker below.
        fProjectEPM = new ErrorParserManager(project, ((workingDirectory != null) ? workingDirectory.toFile().toURI() : null), this, parserIDs);
        // Assigned only here, right after fProjectEPM is set, so a true value means fProjectEPM is
        // non-null when generateScanMarker and addMarker dereference it.
        fbDisabledProjectType = WRErrorParserFactory.getInstance().isErrorParserDisabledForProject(project);        
        // Remember the EPM for future uses
        WRCDTCorePlugin.getDefault().setProjectErrorParserManager(fProjectEPM);

        // Delete all of the markers for this Project
        removeAllMarkers(project);
    }

    /**
     * Remove all markers for the Project that were created by our marker generator
     * @param project
     */
    @SuppressWarnings("unchecked")
    private void removeAllMarkers(IProject project){
        
        // If any marker lookup throws a CoreException, the whole pass is abandoned and nothing is
        // deleted.
        try{
            ArrayList<IMarker> markers = new ArrayList<IMarker>();
            
            // Check all 3 marker types
            IWorkspace wkspc = ResourcesPlugin.getWorkspace();
            // Searching from the workspace root at DEPTH_INFINITE with subtypes included collects
            // these marker types across all projects. The loop below narrows them to this one.
            IWorkspaceRoot wkspcRoot = wkspc.getRoot();
            // IResource.DEPTH_ZERO means only the given resources
            // IResource.DEPTH_ONE means the given resources and its direct
            // children. Eg: If a project is given, all of its folders and files
            // will be included in the search.
            // IResource.DEPTH_INFINITE means everything under the given
            // resources will be included in the search.
            HashSet<IProject> projects = new HashSet<IProject>();
            projects.add(project);
            // build problem markers
            markers.addAll(Arrays.asList(wkspcRoot.findMarkers("com.belretec.pb.ui.problem",true,IResource.DEPTH_INFINITE)));

            // placeholder problem markers
            markers.addAll(Arrays.asList(wkspcRoot.findMarkers("com.belretec.pb.ui.problem_pholder",true,IResource.DEPTH_INFINITE)));

            // markers for scan messages
            markers.addAll(Arrays.asList(wkspcRoot.findMarkers("com.belretec.pb.ui.scanErrorMarker",true,IResource.DEPTH_INFINITE)));
            
            // now get all those that pertain to this project
            ArrayList<IMarker> projectMarkers = new ArrayList<IMarker>();
            Iterator<IMarker> itMarker = markers.iterator();
            while (itMarker.hasNext()) {
                IMarker marker = itMarker.next();
                IResource res = marker.getResource();
                // Markers without a resource are never deleted.
                if (res != null) {
                    IProject resProject = res.getProject();
                    IProject errorProject = null;
                    // A marker can sit on another project's resource yet name this project through
                    // error.projectname. Such markers are removed as well.
                    String projectName = (String) marker.getAttribute("error.projectname", null);
                    if (projectName != null) {
                        errorProject = wkspcRoot.getProject(projectName);
                    }
                    
                    // Keep markers of this project, markers naming this project, and markers whose
                    // resource project is missing or no longer exists
                    if (resProject == null || !resProject.exists() ||
                        (project.equals(resProject) || projects.contains(resProject) ||
                         (errorProject != null && projects.contains(errorProject)))) {
                        projectMarkers.add(marker);
                    }
                }
            }
            
            // delete the markers but only if there are any
            if (projectMarkers.size() != 0) {
                // The array is sized to the list, so toArray fills it instead of allocating a new
                // one.
                IMarker[] deleteMarkers = new IMarker[projectMarkers.size()];
                deleteMarkers   = projectMarkers.toArray(deleteMarkers );
                // One call deletes every collected marker. It is reached only when at least one
                // marker matched.
                wkspc.deleteMarkers(deleteMarkers);
            }
            
        }
        catch (CoreException ce){
            // eat the error would probably mean no marker, just continue
            
        }

        
    }
    
    /**
     * {@inheritDoc}.
     * <p>
     * This implementation does nothing, and is provided only to conform to the interface.
     */
    public void setWorkingDirectory(IPath workingDirectory) {
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * If the project type is disabled then a scan error marker is created so that 
     * the text line can be displayed in the problems view. 
     * 
     * @return true if project is disabled.
     */
    public boolean generateScanMarker(String line, int location) {
    
        boolean disabled = false;
        // Only disabled project types get a scan marker. Otherwise false tells the caller that
        // nothing was created.
        if (fbDisabledProjectType) {
            disabled = true;
            try {
                // The marker is attached to the project itself rather than a file, with location
                // "0". CHAR_START and CHAR_END of -1 mean no character range.
                IMarker marker = fProjectEPM.getProject().createMarker(
                        "com.belretec.pb.ui.scanErrorMarker");
                marker.setAttribute(IMarker.LOCATION, "0");
                marker.setAttribute(IMarker.MESSAGE, line);
                marker.setAttribute(IMarker.CHAR_START, -1);
                marker.setAttribute(IMarker.CHAR_END, -1);
                marker.setAttribute("error.projectname", fProjectEPM
                        .getProject().getName());
                marker.setAttribute("error.full_line", line);
                // Keyed by the output location passed in, just as addMarker uses fOffset.
                WRErrorParserFactory.addOffSetChangeListener(marker, location);
            } catch (CoreException e) {
                // eat it
            }
        }
        // Still true when marker creation failed, because the CoreException is swallowed.
        return disabled;
    }

    /**
     * {@inheritDoc}
     */
    public void generateResourceMarker(String line, IResource resource, int severity, int location) {
        // Set before addMarker, which reads both to decide on the full-line attribute and to
        // register the offset listener.
        fCurrentLine  = line;
        fOffset = location;
        // Line number 0 with no variable or external path, so the marker refers to the resource
        // rather than a source line.
        ProblemMarkerInfo problemMarkerInfo = new ProblemMarkerInfo(resource, 0, line, severity, null, null);
        addMarker(problemMarkerInfo);        
    }
    
    /**
     * {@inheritDoc}.
     * <p>
     * This implementation of {@code IMarkerGenerator.addMarker()} is provided here to allow this class to conform to
     * that interface.  It is deprecated as it does not provide an <em>externalLocation</em>, and delegates to
     * {@link #addMarker(ProblemMarkerInfo)}.
     */
    @Deprecated
    public void addMarker(IResource file, int lineNumber, String errorDesc, int severity, String errorVar) {
        
        // No external path is given, so markers created this way never get error.externalPath.
        ProblemMarkerInfo problemMarkerInfo = new ProblemMarkerInfo(file, lineNumber, errorDesc, severity, errorVar, null);    
        addMarker(problemMarkerInfo);
    }
    
    /**
     * {@inheritDoc}.
     * <p>
     * This method generates a problem marker (or a placeholder problem marker if the project type is disabled) to be
     * displayed in the problems view for the current EPM instance, the context of which is maintained in the
     * associated fields.  Note that the {@code error.projectname} attribute is set on the new IMarker using
     * {@link #fProjectEPM}.
     */
    public void addMarker(ProblemMarkerInfo problemMarkerInfo) {
        
        IMarker marker = null;
        IResource file = problemMarkerInfo.file;
        
        // Disabled project types get placeholder markers. removeAllMarkers clears both types.
        String markerId = "com.belretec.pb.ui.problem";
        if (fbDisabledProjectType) {
            markerId = "com.belretec.pb.ui.problem_pholder";
        }
        // Recorded before the marker work, so processLine reports the severity even if creating
        // the marker fails.
        fSeverity = problemMarkerInfo.severity;
        try {
            // Duplicates are looked for only among markers of exactly this type directly on this
            // resource.
            IMarker[] markers = file.findMarkers(markerId, false, IResource.DEPTH_ZERO);

            for (int i = 0; i < markers.length; i++) {

                // A duplicate needs equal message, location string and severity. For example, line
                // 42 is stored and compared as "42". A differing severity on the same line and
                // message yields a second marker.
                if (markers[i].getAttribute(IMarker.MESSAGE).equals(problemMarkerInfo.description) && 
                        markers[i].getAttribute(IMarker.LOCATION).equals(String.valueOf(problemMarkerInfo.lineNumber)) &&
                        markers[i].getAttribute(IMarker.SEVERITY).equals(problemMarkerInfo.severity)) {

                    // Already have a marker of the problem.
                    marker = markers[i];
                    break;
                }
            }

            if (marker == null) {
                // Marker was not found so create a new one.
                marker = file.createMarker(markerId);
                marker.setAttribute(IMarker.LOCATION, String.valueOf(problemMarkerInfo.lineNumber));
                marker.setAttribute(IMarker.MESSAGE, problemMarkerInfo.description);
                marker.setAttribute(IMarker.SEVERITY, problemMarkerInfo.severity);
                marker.setAttribute(IMarker.LINE_NUMBER, problemMarkerInfo.lineNumber);
                marker.setAttribute(IMarker.CHAR_START, -1);
                marker.setAttribute(IMarker.CHAR_END, -1);
                marker.setAttribute("error.projectname", fProjectEPM.getProject().getName());
                // error.full_line is set only when the current output line contains the
                // description, so a marker never carries a line that lacks its own message.
                if((fCurrentLine.indexOf(problemMarkerInfo.description) != -1))
                    marker.setAttribute("error.full_line", fCurrentLine);
                if ((problemMarkerInfo.externalPath != null) && (!problemMarkerInfo.externalPath.isEmpty()) ) {  
                    marker.setAttribute("error.externalPath", problemMarkerInfo.externalPath.toOSString());
                }
                // Registered for new and reused markers alike, using the offset of the line being
                // processed.
                WRErrorParserFactory.addOffSetChangeListener(marker, fOffset);
            }
            else {
                // marker already exists just update if we have the command text now.  That is we now have the full line.
                if(fCurrentLine.indexOf(problemMarkerInfo.description) != -1){
                    marker.setAttribute("error.full_line", fCurrentLine);
                }
                WRErrorParserFactory.addOffSetChangeListener(marker, fOffset);
            }

        } catch (CoreException e) {
            // eat it we just don't create a marker
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation resets the {@link WRCDTCorePlugin} error parser manager to null.
     */
    public void buildFinished(boolean bWasAborted) {
        // Reset the project EPM 
        WRCDTCorePlugin.getDefault().setProjectErrorParserManager(null);
    }}
