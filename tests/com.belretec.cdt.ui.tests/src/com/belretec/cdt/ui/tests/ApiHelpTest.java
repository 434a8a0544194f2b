/*
 * Asks the first contributed CDT help provider about the C functions of a documentation bundle, in
 * the context of a project on a "linux" platform. After the provider is initialized, the test
 * expects one book whose title starts with "Demo API Reference". It also expects summaries for
 * demoOpen and demoClose, two help topics for demoClose, and null for a function the book does not
 * describe.
 */
package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.shell.core.ShellApplication;

import java.nio.file.Files;

import org.eclipse.cdt.ui.ICHelpBook;
import org.eclipse.cdt.ui.ICHelpProvider;
import org.eclipse.cdt.ui.ICHelpResourceDescriptor;
import org.eclipse.cdt.ui.IFunctionSummary;
import org.eclipse.cdt.ui.text.ICHelpInvocationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

/** CDT asks the contributed help provider about a C function of a documentation bundle. */
public class ApiHelpTest {

	@Test
	public void functionInfoAndTopicsFromDocBundle() throws Exception {
		// The registry defines only the platform package "host" of subtype "linux", and the
		// project below is created on it.
		Files.writeString(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("installregistry.properties").toFile().toPath(),
				"package.host.type=platform\npackage.host.subType=linux\n");
		// The callback drops the command's output and errors, so a failed creation shows up only
		// in the later asserts.
		ShellApplication.runLine("project create -name help -type UserProject -platform host -buildspecs Debug -active Debug", (ok, text) -> {
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("help");
		// Only the first contribution to the CHelpProvider extension point is used.
		IConfigurationElement element = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.ui.CHelpProvider")[0];
		ICHelpProvider provider = (ICHelpProvider) element.createExecutableExtension("class");
		// The provider is initialized before its books are requested.
		provider.initialize();
		ICHelpBook[] books = provider.getCHelpBooks();
		assertEquals(1, books.length);
		assertTrue(books[0].getTitle().startsWith("Demo API Reference"), books[0].getTitle());

		// The context only supplies the project "help".
		ICHelpInvocationContext context = () -> project;
		IFunctionSummary summary = provider.getFunctionInfo(context, books, "demoOpen");
		assertEquals("demoOpen", summary.getName());
		assertTrue(summary.getDescription().startsWith("open a demo device"), summary.getDescription());
		// the two contexts of demoClose merge: the first description, the topics of both
		ICHelpResourceDescriptor[] resources = provider.getHelpResources(context, books, "demoClose");
		// The hrefs are bundle-relative: the first is demoClose's own page and the second is the
		// shared examples page.
		assertEquals("/com.belretec.ide.doc.demo/ref/demoClose.html", resources[0].getHelpResources()[0].getHref());
		assertEquals("/com.belretec.ide.doc.demo/ref/examples.html", resources[0].getHelpResources()[1].getHref());
		assertTrue(provider.getFunctionInfo(context, books, "demoClose").getDescription().startsWith("close a demo device"));
		// A function missing from the book yields null, not an empty summary.
		assertNull(provider.getFunctionInfo(context, books, "printf"));
	}
}
