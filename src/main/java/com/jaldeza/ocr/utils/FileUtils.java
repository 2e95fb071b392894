/*
 * Static helpers that read a whole file into memory or write bytes to a path, passing I/O failures
 * to the caller.
 */
package com.jaldeza.ocr.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

	public static byte[] getBytesFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void writeBytesToFile(String path, byte[] bytes) throws IOException {
		// With no options, Files.write creates the file or truncates an existing one.
		Files.write(Paths.get(path), bytes);
	}

	public static String readFile(String path, Charset encoding) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), encoding);
	}
}
