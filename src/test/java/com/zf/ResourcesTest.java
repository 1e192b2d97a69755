package com.zf;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Resources: assets and internal files, zips, saving, listing and removing. */
	@Test
	public void loaderReadsWritesAndRemovesFiles() throws Exception {
		Game.launch();
		ZResourceLoader r = (ZResourceLoader) Game.service(ZView.LOADER);
		assertEquals("hello from the assets\n", new String(r.loadData("hello.txt")));
		assertEquals("hello from the assets\n", new String(r.loadData("assets://hello.txt")));
		// A missing asset or internal file gives null rather than an exception.
		assertNull(r.loadData("missing.txt"));
		assertNull(r.loadData("internal://d/missing"));
		assertFalse(r.isFileExists("internal://d/a.txt"));
		// The save creates the folder d as needed.
		r.saveData("one".getBytes(), "internal://d/a.txt");
		r.saveData("two".getBytes(), "internal://d/b.dat");
		assertTrue(r.isFileExists("internal://d/a.txt"));
		assertEquals("one", new String(r.loadData("internal://d/a.txt")));
		r.saveData("top".getBytes(), "internal://top.txt");
		assertEquals("top", new String(r.loadData("internal://top.txt")));
		// Only names that start with the prefix and end with the suffix are listed. When none
		// match the result is null, not an empty array.
		assertArrayEquals(new String[] { "a.txt" }, r.getFiles("internal://d", "a", ".txt"));
		assertNull(r.getFiles("internal://d", "c", ""));

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry("x/Pic.PNG"));
		z.write("png".getBytes());
		z.close();
		// The folder e is created on save, under the d made above.
		r.saveData(b.toByteArray(), "internal://d/e/f.zip");
		// Zip lookup ignores case and also matches by file name alone, so all three spellings find
		// x/Pic.PNG.
		for (String e : new String[] { "x/Pic.PNG", "pic.png", "X/PIC.png" }) {
			assertTrue(e, r.hasZipEntry("internal://d/e/f.zip", e));
			assertEquals("png", new String(r.loadZip("internal://d/e/f.zip", e)));
		}
		assertFalse(r.hasZipEntry("internal://d/e/f.zip", "c.png"));
		// loadZip gives an empty array for an entry it does not find, while a null path gives
		// null.
		assertEquals(0, r.loadZip("internal://d/e/f.zip", "ic.png").length);
		assertNull(r.loadZip(null, "pic.png"));

		r.remove("internal://d/a.txt");
		assertFalse(r.isFileExists("internal://d/a.txt"));
		// The folder is removed together with the zip inside it.
		r.removeFolder("internal://d/e");
		assertFalse(r.isFileExists("internal://d/e"));
		// Empty prefix and suffix match every name, so only b.dat is left.
		assertArrayEquals(new String[] { "b.dat" }, r.getFiles("internal://d", "", ""));
	}

	/** Events: add, read with and without clearing, clear. */
	@Test
	public void dispatcherKeepsOnePendingEvent() {
		Game.launch();
		ZEventDispatcher d = (ZEventDispatcher) Game.service(ZView.EVENT_DISPATCHER);
		d.addEvent(5);
		// false only peeks: the event is still there for the next call, which takes it.
		assertEquals(5, d.getNextEvent(false));
		assertEquals(5, d.getNextEvent(true));
		// With no pending event the result is 0.
		assertEquals(0, d.getNextEvent(false));
		d.addEvent(7);
		d.clearEvent();
		// clearEvent drops the pending 7 before it is read.
		assertEquals(0, d.getNextEvent(true));
	}
}
