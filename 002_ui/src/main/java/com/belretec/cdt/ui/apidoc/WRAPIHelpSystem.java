/*
 * Serves help contexts for one editor bundle from contexts_wrs.xml files and passes every other
 * context ID to the platform help system. The first such request builds a map from stripped IDs to
 * contexts. It reads the file from each resolved doc-prefixed bundle or, when that loads nothing,
 * from org.eclipse.help contexts extensions aimed at the editor bundle. Context text is copied
 * into a memory-mapped char file in the plugin state location and referenced by offset. Once
 * loading ends, that buffer becomes read-only and can be re-mapped on demand.
 */
package com.belretec.cdt.ui.apidoc;

import com.belretec.cdt.ui.activator.WRCDTUIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IHelpResource;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WRAPIHelpSystem {

	/**
	 * Maps context IDs to context objects.
	 */
	private static Map<String, WRAPIHelpContext> fgId2Context;

	/**
	 * Help context for one ID, holding a description and the topics from every contexts_wrs.xml
	 * entry that shares that ID.
	 */
	static class WRAPIHelpContext implements IContext {

		private CharSequence fText;
		private IHelpResource[] fTopics;

		public WRAPIHelpContext(String desc, List<WRAPIHelpTopic> topics) {
			fText = WRAPIHelpString.create(desc);
			fTopics = topics.toArray(new IHelpResource[topics.size()]);
		}

		public IHelpResource[] getRelatedTopics() {
			return fTopics;
		}
		
		public String getText() {
			return fText != null ? fText.toString() : null;
		}

		/**
		 * Keeps this text unless it is null or empty, and appends the other's topics after this
		 * context's own; e.g. 2 topics merged with 3 give 5 in that order.
		 */
		public void merge(WRAPIHelpContext other) {
			if ((fText == null || fText.length() == 0) && other.fText != null) {
				fText = other.fText;
			}
			int nTopics = fTopics.length + other.fTopics.length;
			IHelpResource[] topics = new IHelpResource[nTopics];
			System.arraycopy(fTopics, 0, topics, 0, fTopics.length);
			System.arraycopy(other.fTopics, 0, topics, fTopics.length,
					other.fTopics.length);
			fTopics = topics;
		}
	}

	static class WRAPIHelpTopic implements IHelpResource {

		private final CharSequence fHref;
		private final CharSequence fLabel;

		public WRAPIHelpTopic(String href, String label) {
			fHref = WRAPIHelpString.create(href);
			fLabel = WRAPIHelpString.create(label);
		}

		public String getHref() {
			return fHref.toString();
		}

		public String getLabel() {
			return fLabel.toString();
		}
	}
	
	/**
	 * CharSequence view of a slice of the shared mapped buffer, given by offset and length;
	 * strings that could not be placed stay plain Strings because create returns them unchanged.
	 */
	static class WRAPIHelpString implements CharSequence {

		/**
		 * Writable mapping used only while loading; null after switchToReadOnly or if mapping
		 * failed.
		 */
		private static CharBuffer fgStringBuffer;
		/**
		 * Held weakly so the read-only mapping can be collected and later re-mapped by
		 * getStringBuffer.
		 */
		private static WeakReference<CharBuffer> fgROStringBuffer = null;
		/**
		 * Chars written so far: both the next free offset and the size of any read-only
		 * re-mapping.
		 */
		private static int fgBufferLength;
		
		static {
			// Runs on first use of the class, before any create call; if mapping fails the buffer
			// is null and all strings stay plain Strings.
			fgStringBuffer = createStringBuffer(true, 2*1024*1024); // 2M chars
		}
		
		/**
		 * Maps 2*size bytes because each char is two bytes, e.g. 2,097,152 chars map 4,194,304
		 * bytes; any failure returns null.
		 */
		private static CharBuffer createStringBuffer(boolean writable, int size) {
			IPath stateLocation = WRCDTUIPlugin.getDefault().getStateLocation();
			File file = stateLocation.append("wrapihelp").toFile();
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, writable ? "rw" : "r");
				return raf.getChannel().
					map(writable ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY,
						0, 2*size).
					asCharBuffer();
			} catch (Exception e) {
				return null;
			} finally {
				// The mapping stays valid after its channel is closed, so the returned buffer
				// outlives raf.
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		/**
		 * After loading, returns the weakly held read-only buffer, re-mapping fgBufferLength chars
		 * from the same file if the earlier mapping was collected.
		 */
		private static CharBuffer getStringBuffer() {
			if (fgStringBuffer != null)
				return fgStringBuffer;
			CharBuffer roBuffer = fgROStringBuffer != null ? fgROStringBuffer.get() : null;
			if (roBuffer == null) {
				roBuffer = createStringBuffer(false, fgBufferLength);
				fgROStringBuffer = new WeakReference<CharBuffer>(roBuffer);
			}
			return roBuffer;
		}

		/**
		 * With fgStringBuffer null, create stops writing and returns its input unchanged.
		 */
		static void switchToReadOnly() {
			if (fgStringBuffer != null) {
				fgROStringBuffer = new WeakReference<CharBuffer>(fgStringBuffer);
				fgStringBuffer = null;
			}
		}

		/**
		 * Example: with 10 chars stored, "abc" fills offsets 10 to 12, the count becomes 13 and
		 * the result is (10, 3); a string that would pass capacity is returned as is.
		 */
		static CharSequence create(String s) {
			if (s == null || fgStringBuffer == null)
				return s;
			int length = s.length();
			int pos = fgBufferLength;
			if (pos + length > fgStringBuffer.capacity())
				return s;
			// put writes at the current position, so it is moved to the end of the stored text
			// first.
			fgStringBuffer.position(pos);
			fgStringBuffer.put(s);
			fgBufferLength += length;
			return new WRAPIHelpString(pos, length);
		}

		private final int fPos;
		private final int fLength;
		
		private WRAPIHelpString(int pos, int length) {
			fPos = pos;
			fLength = length;
		}

		public int length() {
			return fLength;
		}

		/**
		 * CharBuffer.charAt and subSequence index from the current position, so setting it to fPos
		 * makes index 0 this string's first char.
		 */
		public char charAt(int index) {
			CharBuffer buffer = getStringBuffer();
			buffer.position(fPos);
			return buffer.charAt(index);
		}

		public CharSequence subSequence(int start, int end) {
			CharBuffer buffer = getStringBuffer();
			buffer.position(fPos);
			return buffer.subSequence(start, end);
		}
		
		public String toString() {
			return subSequence(0, fLength).toString();
		}
	}

	/**
	 * Fetches context from contexts_wrs.xml files registered from other plugins.
	 */
	static IContext getContext(String contextId) {
		// No dot, or a dot at index 0, leaves no bundle part, so such IDs return null.
		int dotIdx = contextId.lastIndexOf('.');
		if (dotIdx <= 0)
			return null;
		String bundleId = contextId.substring(0, dotIdx);
		// Only editor-bundle IDs are served from contexts_wrs.xml.
		if (! "com.belretec.ide.editor".equals(bundleId))
			return HelpSystem.getContext(contextId);
		String id = contextId.substring(dotIdx+1);
		// For example, "com.belretec.ide.editor.api_index_foo" is looked up as "foo", the same
		// key the loader stores.
		if (id.startsWith("api_index_"))
			id = id.substring("api_index_".length());
		Map<String, WRAPIHelpContext> id2context = getContexts();
		return id2context.get(id);
	}

	/**
	 * Builds the map once and switches the buffer to read-only right after; the field is set only
	 * when loading finishes, and an empty map is cached too.
	 */
	private static Map<String, WRAPIHelpContext> getContexts() {
		Map<String, WRAPIHelpContext> id2context;
		if (fgId2Context == null) {
			id2context = new HashMap<String, WRAPIHelpContext>();
			loadContexts(id2context);
			WRAPIHelpString.switchToReadOnly();
			fgId2Context = id2context;
		} else {
			id2context = fgId2Context;
		}
		return id2context;
	}
	
	/**
	 * Loads all contexts from all bundles that use the extension point.
	 * 
	 * @param id2context
	 *            map to add found contexts to
	 */
	static void loadContextsFromExtensionPoint(Map<String, WRAPIHelpContext> id2context) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configElements = registry
			.getConfigurationElementsFor("org.eclipse.help", "contexts");
		// Only elements whose plugin attribute names the editor bundle and whose file ends in
		// contexts_wrs.xml are read; the declaring bundle's ID prefixes the topic hrefs.
		for( IConfigurationElement configElement : configElements ) {
			String targetNamespace = configElement.getAttribute("plugin"); //$NON-NLS-1$
			if (!"com.belretec.ide.editor".equals(targetNamespace))
				continue;
			String contextsFile = configElement.getAttribute("file"); //$NON-NLS-1$
			if (! contextsFile.endsWith("contexts_wrs.xml")) //$NON-NLS-1$
				continue;
			String ns = configElement.getNamespaceIdentifier();
			Bundle bundle = Platform.getBundle(ns);
			if (bundle != null) {
				URL url = FileLocator.find(bundle, new Path(contextsFile), null);
				if (url != null)
					loadContextsFromURL(ns, url, id2context);
			}
		}
	}

	/**
	 * Loads all contexts from all bundles that match our naming pattern.
	 * 
	 * @param id2context
	 *            map to add found contexts to
	 */
	static void loadContexts(Map<String, WRAPIHelpContext> id2context) {
		Bundle[] bundles = WRCDTUIPlugin.getDefault().getBundle().getBundleContext().getBundles();
		for (Bundle bundle : bundles) {
			String ns = bundle.getSymbolicName();
			// Bundles at RESOLVED or a later state qualify; each file found at a bundle's root is
			// merged in bundle order.
			if (ns.startsWith("com.belretec.ide.doc.") && bundle.getState() >= Bundle.RESOLVED) {
				URL url = FileLocator.find(bundle,
						new Path("contexts_wrs.xml"), null);
				if (url == null)
					continue;
				loadContextsFromURL(ns, url, id2context);
			}
		}
		// fall back to the help contexts extension point if no bundles matched
		if (id2context.isEmpty())
			loadContextsFromExtensionPoint(id2context);
	}

	/**
	 * An ID seen before, in this or another file, is merged into the existing context rather than
	 * replaced; exceptions are logged and entries already added stay.
	 */
	private static void loadContextsFromURL(String bundleId, URL url,
			Map<String, WRAPIHelpContext> id2context) {
		try (InputStream stream = url.openStream()) {
			InputSource input = new InputSource(stream);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();

			Document doc = docBuilder.parse(input);
			
			Element root = doc.getDocumentElement();
			if (root == null || ! root.getNodeName().equals("contexts"))
				return;

			NodeList contextNodes = root.getChildNodes();
			for (int i= 0; i < contextNodes.getLength(); i++) {
				Node node= contextNodes.item(i);
				// Every element child of the root counts as a context, whatever its name.
				if (node instanceof Element) {
					Element element= (Element) node;
					String id = element.getAttribute("id");
					if (id != null) {
						// strip common prefix
						if (id.startsWith("api_index_"))
							id = id.substring("api_index_".length());

						WRAPIHelpContext newContext= createContext(bundleId, element);
						WRAPIHelpContext context= id2context.get(id);
						if (context != null) {
							context.merge(newContext);
						} else {
							id2context.put(id, newContext);
						}
					}
				}
			}
		} catch (Exception e) {
			WRCDTUIPlugin.getDefault().getLogManager().logError(e);
		}
	}

	/**
	 * When several description children occur, the last wins; each topic with a non-empty href is
	 * prefixed with its bundle, e.g. bundle b and href html/a.htm give /b/html/a.htm.
	 */
	private static WRAPIHelpContext createContext(String bundleId, Element element) {
		String desc = null;
		List<WRAPIHelpTopic> topics = new ArrayList<WRAPIHelpTopic>();
		
		NodeList contextChildren = element.getChildNodes();
		for (int j = 0; j < contextChildren.getLength(); ++j) {
			Node contextChild = contextChildren.item(j);
			if (contextChild instanceof Element) {
				Element childElement = (Element) contextChild;
				if ("description".equals(childElement.getNodeName())) {
					desc = childElement.getTextContent();
				} else if ("topic".equals(childElement.getNodeName())) {
					String href = childElement.getAttribute("href");
					String label = childElement.getAttribute("label");
					if (href != null && href.length() > 0)
						topics.add(new WRAPIHelpTopic(new StringBuilder().
							append('/').append(bundleId).append('/').append(href).toString(), label));
				}
			}
		}
		return new WRAPIHelpContext(desc, topics);
	}

	/**
	 * Returns a list of bundles contributing a contexts_wrs.xml file.
	 * 
	 * @return a list of bundles
	 */
	static List<Bundle> getContributingBundles() {
		List<Bundle> contributors = new ArrayList<Bundle>();
		Bundle[] bundles = WRCDTUIPlugin.getDefault().getBundle().getBundleContext().getBundles();
		for (Bundle bundle : bundles) {
			String ns = bundle.getSymbolicName();
			if (ns.startsWith("com.belretec.ide.doc.")
					&& bundle.getState() >= Bundle.RESOLVED) {
				URL url = FileLocator.find(bundle,
						new Path("contexts_wrs.xml"), null);
				if (url != null)
					contributors.add(bundle);
			}
		}
		// Falls back when no doc bundle has the file, while loadContexts falls back when no
		// context was loaded; extension bundles here are listed without finding the file.
		if (contributors.isEmpty()) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IConfigurationElement[] configElements = registry
				.getConfigurationElementsFor("org.eclipse.help", "contexts");
			for( IConfigurationElement configElement : configElements ) {
				String targetNamespace = configElement.getAttribute("plugin"); //$NON-NLS-1$
				if (!"com.belretec.ide.editor".equals(targetNamespace))
					continue;
				String contextsFile = configElement.getAttribute("file"); //$NON-NLS-1$
				if (! contextsFile.endsWith("contexts_wrs.xml")) //$NON-NLS-1$
					continue;
				String ns = configElement.getNamespaceIdentifier();
				Bundle bundle = Platform.getBundle(ns);
				if (bundle != null) {
					contributors.add(bundle);
				}
			}
		}
		return contributors;
	}
}
