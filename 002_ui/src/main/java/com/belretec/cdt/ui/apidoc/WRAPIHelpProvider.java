package com.belretec.cdt.ui.apidoc;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.ui.ICHelpBook;
import org.eclipse.cdt.ui.ICHelpProvider;
import org.eclipse.cdt.ui.ICHelpResourceDescriptor;
import org.eclipse.cdt.ui.IFunctionSummary;
import org.eclipse.cdt.ui.text.ICHelpInvocationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.help.IContext;
import org.eclipse.help.IHelpResource;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Serves CDT editor help from API index contexts. There is one book per contributing bundle, and
 * books are filtered by the project platform.
 */
public class WRAPIHelpProvider implements ICHelpProvider
{
	static final String API_TAG = "api_index_";
	
	static final String HELP_PLUGIN_ID =
		"org.eclipse.help";

	static final String CONTEXTS_EXTENSION_POINT =
		"contexts";

	static final String ATTRIBUTE_PLUGIN =
		"plugin";

	static final String ATTRIBUTE_FILE =
		"file";

	static final String WR_EDITOR_PLUGIN_ID =
		"com.belretec.ide.editor";

	static final String PREFIX =
		"com.belretec.ide.editor.";

	/**
	 * Must equal PREFIX + API_TAG. Context ids are this prefix plus the name, e.g. "memcpy" is
	 * looked up as com.belretec.ide.editor.api_index_memcpy.
	 */
	static final String API_PREFIX =
		"com.belretec.ide.editor.api_index_";

	static final String CONTEXTS_FILE =
		"contexts_wrs.xml";

	private ICHelpBook[] fBooks;

	public void initialize()
	{
	}

	/**
	 * getCHelpBooks
	 */
	public ICHelpBook[] getCHelpBooks()
	{
		// Books are built once, on first request, and then reused.
		if (fBooks == null) {
			initBooks();
		}
		return fBooks;
	}

	/**
	 * initBooks
	 */
	private void initBooks()
	{
		ArrayList<WRAPIHelpBook> books = new ArrayList<WRAPIHelpBook> ();

		List<Bundle> list = WRAPIHelpSystem.getContributingBundles();
		for (Bundle bundle : list) {
			String sourceNamespace = bundle.getSymbolicName();
			books.add(new WRAPIHelpBook(getBundleLabel(bundle), sourceNamespace));
		}

		fBooks = books.toArray(new ICHelpBook[books.size()]);
	}

	/**
	 * Generates a user-visible label from the bundle headers.
	 * 
	 * @param bundle The bundle to get information from.
	 * 
	 * @return A string formatted like "Bundle Name 1.0.0 (Vendor)".
	 */
	private String getBundleLabel(Bundle bundle)
	{
		Dictionary dict = bundle.getHeaders();
		StringBuffer bundleLabel = new StringBuffer();

		// Bundle name
		String bundleName = (String) dict.get(Constants.BUNDLE_NAME);
		if (bundleName != null) {
			bundleLabel.append(bundleName);
		} else {
			// Falls back to the bundle's toString() when there is no Bundle-Name header.
			bundleLabel.append(bundle);
		}

		// Bundle version
		String bundleVersion = (String) dict.get(Constants.BUNDLE_VERSION);
		if (bundleVersion != null) {
			bundleLabel.append(' ').append(bundleVersion);
		}

		// Bundle vendor
		String bundleVendor = (String) dict.get(Constants.BUNDLE_VENDOR);
		if (bundleVendor != null) {
			bundleLabel.append(' ');
			bundleLabel.append('(');
			bundleLabel.append(bundleVendor);
			bundleLabel.append(')');
		}

		return bundleLabel.toString();
	}

	/**
	 * Matching functions are not supported; always returns <code>null</code>.
	 */
	public IFunctionSummary[] getMatchingFunctions(ICHelpInvocationContext context,
		ICHelpBook[] helpBooks, String prefix)
	{
		return null;
	}
	
	/**
	 * Returns function or macro summary for the specified name
	 */
	public IFunctionSummary getFunctionInfo(ICHelpInvocationContext context,
		ICHelpBook[] helpBooks, String functionName)
	{
		// A missing or workbench platform gives an empty book list, so no summary is returned.
		ICHelpBook[] books = getBooksForContext(context, helpBooks);
		if (books == null || books.length == 0) {
			return null;
		}

		// First check whether there is an index entry
		String contextId = API_PREFIX + functionName;
		IContext helpContext = WRAPIHelpSystem.getContext(contextId);
		if (helpContext != null) {
			return new WRAPIHelpFunctionSummary(functionName, helpContext);
		}
		return null;
	}

	/**
	 * Retrieves a list of help resources that can be used to document the API
	 * element with the specified name.
	 * 
	 * @param context The invocation context.
	 * @param helpBooks The list of help books to search within. If it is
	 * <code>null</code>, <code>null</code> is returned.
	 * @param apiName The name for which help is requested.
	 * 
	 * @return Returns the help resource descriptors for the given element. 
	 * 
	 * @see org.eclipse.cdt.ui.ICHelpResourceProvider#getHelpResources(org.eclipse.cdt.ui.text.ICHelpInvocationContext, 
	 * org.eclipse.cdt.ui.ICHelpBook[], java.lang.String)
	 */
	public ICHelpResourceDescriptor[] getHelpResources(
		ICHelpInvocationContext context, ICHelpBook[] helpBooks, String apiName)
	{
		ICHelpBook[] books = getBooksForContext(context, helpBooks);
		if (books == null || books.length == 0) {
			return null;
		}

		String contextId = API_PREFIX + apiName;
		IContext helpContext = WRAPIHelpSystem.getContext(contextId);
		if (helpContext == null) {
			return null;
		}

		IHelpResource[] helpResources = helpContext.getRelatedTopics();
		if (helpResources == null || helpResources.length == 0) {
			return null;
		}

		List<ICHelpResourceDescriptor> list = new ArrayList<ICHelpResourceDescriptor> ();
		// Each book keeps only topics under its own bundle path, and books without such topics are
		// left out. The result can therefore be an empty array rather than null.
		for (ICHelpBook book : books) {
			IHelpResource[] matchingResources = getMatchingResources(book,
				helpResources);
			if (matchingResources != null && matchingResources.length > 0) {
				list.add(new WRAPIHelpResourceDescriptor(book, matchingResources));
			}
		}
		return list.toArray(new ICHelpResourceDescriptor[list.size()]);
	}

	private IHelpResource[] getMatchingResources(ICHelpBook book,
		IHelpResource[] helpResources)
	{
		if (!(book instanceof WRAPIHelpBook)) {
			return null;
		}

		String bookId = ((WRAPIHelpBook) book).fId;
		// E.g. id "a.b" matches hrefs starting with "/a.b/". The trailing slash keeps "a.bc" from
		// matching.
		String prefix =
			// "/BookId/"
			"/" + bookId + '/';

		List<IHelpResource> list = new ArrayList<IHelpResource> ();
		for (IHelpResource resource : helpResources) {
			String href = resource.getHref();
			if (href != null && href.startsWith(prefix)) {
				list.add(resource);
			}
		}
		return list.toArray(new IHelpResource[list.size()]);
	}

	/**
	 * Return only books that should be displayed for given context.
	 * 
	 * @param context The invocation context of the help request.
	 * @param helpBooks All available help books.
	 * 
	 * @return Filtered list of books. 
	 */
	private ICHelpBook[] getBooksForContext(ICHelpInvocationContext context,
		ICHelpBook[] helpBooks)
	{
		if (helpBooks == null) {
			return null;
		}

		List<ICHelpBook> booksFiltered = new ArrayList<ICHelpBook> ();

		IWRInstallRegistry.IWRPlatform projectPlatform = getPlatform(context);
		if (projectPlatform == null) {
			return booksFiltered.toArray(new ICHelpBook[booksFiltered.size()]);
		}

		String platformSubtype = projectPlatform.getSubType();
		// Plain substring tests. "653" counts only when the subtype also contains "vxworks".
		boolean isVxWorksPlatform = platformSubtype.contains("vxworks");
		boolean is653Platform = isVxWorksPlatform
			&& platformSubtype.contains("653");

		for (ICHelpBook book : helpBooks) {
			WRAPIHelpBook bookEx = null;
			if (book instanceof WRAPIHelpBook) {
				bookEx = (WRAPIHelpBook) book;
			}
			else {
				continue;
			}

			String id = bookEx.fId;
			boolean isVxWorksBook = id.contains("vxworks");
			boolean is653Book = isVxWorksBook
				&& id.contains("653");

			// A book is kept only when both flags match the platform. So non-vxworks books show
			// only for non-vxworks platforms, and 653 books only for 653 platforms.
			if (isVxWorksBook == isVxWorksPlatform
				&& is653Book == is653Platform) {
				booksFiltered.add(book);
			}
		}

		// For plain vxworks platforms, books are ordered by descending id length, so longer ids
		// come first. Collections.sort is stable, so ids of equal length keep their order.
		if (isVxWorksPlatform && !is653Platform) {
			Comparator<ICHelpBook> comparator = new Comparator<ICHelpBook> () {
				public int compare(ICHelpBook b1, ICHelpBook b2)
				{
					int delta = ((WRAPIHelpBook) b2).fId.length()
						- ((WRAPIHelpBook) b1).fId.length();
					if (delta < 0) {
						return -1;
					} else if (delta > 0) {
						return 1;
					}
					return 0;
				}
			};
			Collections.sort(booksFiltered, comparator);
		}

		return booksFiltered.toArray(new ICHelpBook[booksFiltered.size()]);
	}

	/**
	 * <p>If the project is associated with a source build, only keep the API
	 * documentation books of that source build, regardless of TOC.
	 */
	protected void filterVSBDocs(ICHelpInvocationContext context, List<ICHelpBook> books)
	{
		String associatedVSBName = getAssociatedVSBName(context);
		if (associatedVSBName == null) {
			return;
		}

		// Case: we are filtering doc
		//
		// If the associatedVSBName is in the active book set,
		// remove the default bookId,
		// and remove all Ids not named associatedVSBName
		//
		String sourceBuildSuffix = '_' + associatedVSBName;
		String suffixId = null;
		Set<String> allNS = new HashSet<String> ();
		for (ICHelpBook book : books) {
			// Precondition: every entry is a WRAPIHelpBook. Any other type throws
			// ClassCastException.
			String id = ((WRAPIHelpBook) book).fId;
			allNS.add(id);
			if (id.endsWith(sourceBuildSuffix)) {
				// suffixId is the id without the suffix, e.g. "x.docs_myvsb" with VSB "myvsb"
				// gives "x.docs". When several ids end with the suffix, the last one wins.
				suffixId = id.substring(0, id.length() - sourceBuildSuffix.length());
			}
		}
		// Remove the default bookId if the associatedVSBName bookId is
		// in active set
		if (suffixId != null) {
			// Only the first book whose id equals suffixId is removed.
			for (int i = 0; i < books.size(); i++) {
				WRAPIHelpBook book = (WRAPIHelpBook) books.get(i);
				String ns = book.fId;
				if (suffixId.equals(ns)) {
					books.remove(i);
					break;
				}
			}
		}
		// Remove all non-active set VSB books.
		// Removes unassociated subsets if not the default.
		// Removes unassociated supersets when associatedVSBName is in active set.
		// Removes unassociated supersets when associatedVSBName in default case.
		for (String ns0 : allNS) {
			for (int i = 0; i < books.size(); i++) {
				WRAPIHelpBook book = (WRAPIHelpBook) books.get(i);
				String ns = book.fId;
				// A book is removed when its id strictly extends another id from the set. The
				// exception is a book that carries the source build suffix when a suffixed book
				// was found.
				if (ns.length() > ns0.length() && ns.startsWith(ns0)) {
					// Active Set is sourceBuild && we aren't the default case
					if (suffixId != null && ns.endsWith(sourceBuildSuffix)) {
						//noop
					} else {
						books.remove(i);
						// Steps back so the element shifted into index i is not skipped.
						i--;
					}
				}
			}
		}
	}

	private static IWRInstallRegistry.IWRPlatform getPlatform(ICHelpInvocationContext context)
	{
		IProject project = context.getProject();
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(
			project);
		// A workbench platform is treated as no platform, which hides all books.
		if (platform instanceof IWRInstallRegistry.IWRWorkbench) {
			return null;
		}
		return platform;
	}

	private static String getAssociatedVSBName(ICHelpInvocationContext context)
	{
		IProject project = context.getProject();

		String projectType = WRProjectPropertyManager.getInstance().getProjectType(
			project);
		// A source build project is its own VSB, so the project name is the VSB name.
		if ("VxWorksSourceBuildProject".equals(projectType)) {
			return project.getName();
		}

		IWRBuild bld = WRBuildManager.getInstance().getBuild(project);
		if (bld == null) {
			return null;
		}
		IWRBuildInterfaces.IBuildInfo buildInfo = bld.getBuildInfo();

		// Handle Global
		IWRBuildInterfaces.IGlobalBuildMacro vsbDirGlobalMacro = buildInfo.fetchGlobalBuildMacro("VSB_DIR");
		// A global VSB_DIR macro takes precedence over the per-spec one.
		if (vsbDirGlobalMacro != null) {
			String value = vsbDirGlobalMacro.getValue();
			return getBasename(value);
		}

		// Handle Local
		IWRBuildInterfaces.IBuildMacro vsbDirMacro = buildInfo.fetchBuildMacro("VSB_DIR");
		if (vsbDirMacro == null) {
			return null;
		}
		String buildSpec = buildInfo.getDefaultBuildSpec();
		// The local macro is read for the default build spec only.
		String value = vsbDirMacro.fetchValue(buildSpec);
		return getBasename(value);
	}
	
	private static String getBasename(String value)
	{
		if (value == null) {
			return null;
		}

		// Only '/' counts as a separator. E.g. "/a/b/myvsb" gives "myvsb", a trailing slash gives
		// "", and a value without '/' gives null.
		int idx = value.lastIndexOf('/');
		if (idx >= 0) {
			return value.substring(idx + 1);
		}

		return null;
	}
}
