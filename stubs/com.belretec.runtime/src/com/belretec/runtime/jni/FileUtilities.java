// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.runtime.jni;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileUtilities {

	private FileUtilities() {
	}

	public static String fileToString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
	}

	public static void stringToFile(String text, String path) throws IOException {
		Files.write(Paths.get(path), text.getBytes(Charset.defaultCharset()));
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
