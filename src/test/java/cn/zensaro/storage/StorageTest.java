/*
 * Tests the storage helpers: bitmap sample sizing and PNG saving, file paths, copying, reading and
 * cache deletion, and JSON conversion with and without @Expose filtering. Item has one exposed
 * field and one plain field, so each JSON path shows whether it honours the annotation. All files
 * go under a JUnit temporary folder that is removed after each test.
 */
package cn.zensaro.storage;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Item {
		@Expose
		String a;
		String b;
	}

	/**
	 * Only the bounds are set on the options, as a bounds-only decode would leave them, so the
	 * size is worked out without any real image.
	 */
	static int sample(int w, int h, float scale, int size) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = w;
		o.outHeight = h;
		return BitmapUtils.calculateInSampleSize(o, scale, size);
	}

	@Test
	public void calculateInSampleSize() {
		assertEquals(1, sample(100, 100, 1f, 100));
		assertEquals(4, sample(300, 300, 1f, 100));
		assertEquals(8, sample(800, 800, 1f, 100));
		assertEquals(16, sample(1000, 1000, 1f, 100));
		// A 1700 square gives 24, which is not a power of two, so results are not limited to
		// powers of two.
		assertEquals(24, sample(1700, 1700, 1f, 100));
		// the area rule wins over the narrow side
		assertEquals(2, sample(400, 100, 1f, 100));
		// Scale 0.5 with target size 200 on a 200 square gives 2.
		assertEquals(2, sample(200, 200, .5f, 200));
	}

	@Test
	public void bitmapsSavedAsDecodablePng() {
		String dir = tmp.getRoot() + "/d/";
		// The d directory does not exist yet; saveBitmap creates it and returns the saved file's
		// path.
		String p = BitmapUtils.saveBitmap(dir, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), "a.png");
		assertEquals(200, BitmapFactory.decodeFile(p).getHeight());
		// With no bitmap given, decodeAndSaveBitmap reads the file at p; at scale 1 the 300-wide
		// image comes back 150 wide.
		String q = BitmapUtils.decodeAndSaveBitmap(p, null, 1f, "b.png", tmp.getRoot() + "/s/");
		assertEquals(150, BitmapFactory.decodeFile(q).getWidth());
		assertNull(BitmapUtils.saveBitmap(dir, null, "c.png"));
	}

	@Test
	public void fileUtilsWriteCopyReadDelete() throws IOException {
		String root = tmp.getRoot().getPath();
		// The parent directories x/y are created along the way.
		File png = FileUtils.saveBitmapToFile(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), root + "/x/y/p.png");
		assertEquals(3, BitmapFactory.decodeFile(png.getPath()).getHeight());
		assertNull(FileUtils.saveBitmapToFile(null, root + "/n.png"));
		File c = new File(root, "c/d/q.png");
		FileUtils.copyFile(png, c);
		assertArrayEquals(Files.readAllBytes(png.toPath()), FileUtils.readFileBytes(c.getPath()));
		assertNull(FileUtils.readFileBytes(root + "/missing"));
		File cache = new File(FileUtils.getCachePath(root, "t", "in", "md5", "n"));
		assertTrue(cache.mkdirs() && new File(cache, "f").createNewFile());
		// Removes the cache directory together with the file inside it but leaves its parent.
		FileUtils.deleteCacheFile(root, "t", "in", "md5", "n");
		assertFalse(cache.exists());
		assertTrue(cache.getParentFile().exists());
		// Each path builder returns an empty string when its fourth argument is empty or null.
		for (String s : new String[] { FileUtils.getDataPath(root, "t", "in", "", "n"),
				FileUtils.getCachePath(root, "t", "in", null, "n"), FileUtils.getTempPath(root, "t", "in", "", "n"),
				FileUtils.getThumbPath(root, "t", "in", "", "n") })
			assertEquals("", s);
	}

	@Test
	public void jsonRoundTripAndExposedFields() {
		Item i = new Item();
		i.a = "x";
		i.b = "y";
		Item r = JsonUtils.fromJson(JsonUtils.toJson(i), Item.class);
		assertEquals("xy", r.a + r.b);
		// toExposedJson and toJsonTree both drop b, which lacks @Expose, while toJson kept it in
		// the round trip.
		assertEquals("{\"a\":\"x\"}", JsonUtils.toExposedJson(i));
		assertEquals("{\"a\":\"x\"}", JsonUtils.toJsonTree(i).toString());
		r = JsonUtils.fromExposedJson("{\"a\":\"x\",\"b\":\"y\"}", Item.class);
		assertEquals("x", r.a);
		assertNull(r.b);
	}

	@Test
	public void jsonParseItemsAndStringMap() {
		List<String> a = new ArrayList<>();
		for (Item i : JsonUtils.parseItems("[{\"a\":\"1\"},{\"a\":\"2\"}]", s -> JsonUtils.fromJson(s, Item.class)))
			a.add(i.a);
		assertEquals(Arrays.asList("1", "2"), a);
		// parseItems returns null for the whole list when any item parses to null, and also for
		// malformed JSON.
		assertNull(JsonUtils.parseItems("[{\"a\":\"1\"},{}]", s -> s.contains("a") ? new Item() : null));
		assertNull(JsonUtils.parseItems("{", s -> new Item()));
		assertEquals("v", JsonUtils.parseStringMap("{\"k\":\"v\"}").get("k"));
	}
}
