/*
 * Unpacks a zip archive into an output directory. It returns the folder of the archive's first
 * entry when that entry is a directory, or the output directory otherwise. The constructor adds a
 * trailing slash to the directory and creates it. extract streams the entries, checks each path
 * with checkEntryPath, and writes each file to a temporary file that is then renamed into place.
 */
package com.valmedor.threadmission;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	private String zipPath;
	private String outputDir;
	private byte buffer[];
	
	private static final int BUFFER_SIZE = 8192;
	
	public ZipExtractor(String zip, String output) {
		this.zipPath = zip;
		this.outputDir = output;
		if (!this.outputDir.endsWith("/")) {
			this.outputDir += "/";
		}
		this.buffer = new byte[BUFFER_SIZE];
		
		this.ensureDir("");  // Ensure root output dir is created.
	}
	
	private void ensureDir(String dir) {
		File f = new File(this.outputDir +  dir);
		if (!f.isDirectory()) f.mkdirs();
	}
	
	private void checkEntryPath(String name) throws IOException {
		String base = new File(this.outputDir).getCanonicalPath();
		String target = new File(this.outputDir + name).getCanonicalPath();
		// With output /data/out, the entry ../a.txt resolves to /data/a.txt, and a path such as
		// /data/outside begins with /data/out but not with /data/out/, so both throw; extract
		// rethrows this as a RuntimeException.
		if (!target.equals(base) && !target.startsWith(base + File.separator)) {
			throw new IOException("Zip entry is outside of the output dir: " + name);
		}
	}
	
	public File extract() {
		File outDir = new File(this.outputDir);
		FileInputStream input = null;
		ZipInputStream zipInput = null;
		File curFile = null;
		File newFolder = null;
		boolean keepFile = true;
		OutputStream output = null;
		ZipEntry entry = null;
		try {
			input = new FileInputStream(this.zipPath);
			zipInput = new ZipInputStream(input);
			while ((entry = zipInput.getNextEntry()) != null) {
				Log.d("Decompress", "Unzipping " + entry.getName());
				checkEntryPath(entry.getName());
				if (entry.isDirectory()) {
					// Make corresponding dir in outputDir
					ensureDir(entry.getName());
					// Only a directory as the first entry is returned as the result folder
					if (newFolder == null && keepFile) {
						newFolder = new File(this.outputDir + entry.getName());
					}
					keepFile = false;
					continue;
				}
				
				// Create output temp file and decompress to it
				curFile = File.createTempFile("decomp", ".tmp", outDir);
				output = new BufferedOutputStream(new FileOutputStream(curFile));
				DownloadManager2.copyStreamWithBuffer("", zipInput, output, this.buffer, BUFFER_SIZE);
				zipInput.closeEntry();
				output.close();
				output = null;
				// Parent folders are created here because a file entry can come before its
				// directory entry, or have none; clearing curFile after the rename keeps finally
				// from deleting anything.
				new File(this.outputDir + entry.getName()).getParentFile().mkdirs();
				curFile.renameTo(new File(this.outputDir + entry.getName()));
				curFile = null;
				
				keepFile = false;
			}
			
			zipInput.close();
			zipInput = null;
			return newFolder != null? newFolder : outDir;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			// curFile is still set only when a failure came between creating the temporary file
			// and renaming it, so that partial file is removed.
			if (curFile != null) {
				try {
					curFile.delete();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
			if (zipInput != null) {
				try {
					zipInput.close();
				} catch (Exception e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
