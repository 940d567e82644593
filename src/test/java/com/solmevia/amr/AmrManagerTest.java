package com.solmevia.amr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import testsupport.ShadowAmrInputStream;

/**
 * A spoken note's recording converted to the AMR file that the app uploads with the task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAmrInputStream.class)
public class AmrManagerTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	/** Whether the process holds a file handle on the file (Linux). */
	private static boolean heldOpen(File file) throws IOException {
		Path real = file.toPath().toRealPath();
		try (DirectoryStream<Path> handles = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path handle : handles) {
				try {
					if (real.equals(Files.readSymbolicLink(handle)))
						return true;
				} catch (IOException gone) {
					// the listing's own handle, closed by now
				}
			}
		}
		return false;
	}

	@Test
	public void recordingBecomesAClosedAmrFileAndAMissingOneFails() throws Exception {
		File recording = dir.newFile("note.wav"), amr = new File(dir.getRoot(), "note.amr");
		Files.write(recording.toPath(), new byte[3 * 320]);
		assertTrue(AmrManager.convertAmrFile(recording.getPath(), amr.getPath()));
		// The AMR file's magic, then one frame for each 20 ms (the stand-in coder's NO_DATA frames).
		assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0x7c, 0x7c, 0x7c}, Files.readAllBytes(amr.toPath()));
		assertFalse(heldOpen(amr));

		assertFalse(AmrManager.convertAmrFile(new File(dir.getRoot(), "gone.wav").getPath(), amr.getPath()));
	}
}
