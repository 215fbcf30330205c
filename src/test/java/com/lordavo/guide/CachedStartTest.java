/*
 * Restarts the application twice to check how background pictures are cached under native
 * graphics. The first test waits for the first load, checks that the cache holds files, then runs
 * `onCreate` again with the lists cleared and expects them to load again. The second test clears
 * the cache and breaks the stub's first registration picture in place, so that only that slot
 * stays empty.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordavo.guide.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** The next start reads the backgrounds the first start cached, under native graphics as the start (Launch) runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachedStartTest {

	static StubServer server;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void nextStartReadsTheCachedBackgrounds() throws Exception {
		AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
		AppApplication.bgList = null; // a former test's lists (static)
		TestSupport.waitFor(TestSupport::backgroundsLoaded);
		// The first load must have written files, or the restart below would not read from the
		// cache.
		assertTrue(app.getCacheDir().list().length > 0);

		AppApplication.bgList = null;
		// Running `onCreate` again acts as a new start on the same cache directory.
		app.onCreate();
		TestSupport.waitFor(TestSupport::backgroundsLoaded);
	}

	@Test
	public void aBackgroundThatFailsToLoadLeavesTheOthersInTheirPlaces() throws Exception {
		AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
		AppApplication.bgList = null; // a former test's lists (static)
		TestSupport.waitFor(TestSupport::backgroundsLoaded);
		// the next start has nothing cached, and the first registration picture comes broken
		for (File f : app.getCacheDir().listFiles())
			f.delete();
		// The stub serves this very array, so overwriting it changes what the app downloads.
		byte[] png = server.image(AppApplication.bgList.alRegistration.get(0));
		byte[] good = png.clone();
		// All-zero bytes cannot be decoded as a picture.
		Arrays.fill(png, (byte) 0);
		try {
			AppApplication.bgList = null;
			app.onCreate();
			TestSupport.waitFor(TestSupport::backgroundsLoaded);
		} finally {
			// The good bytes are copied back even if the wait fails, so later tests in the same
			// process get a working picture.
			System.arraycopy(good, 0, png, 0, png.length);
		}
		// Slot 0 stays empty while slots 1 and 2 still load, so one failure does not shift or drop
		// the others.
		assertNull(AppApplication.alRegBGs.get(0));
		assertNotNull(AppApplication.alRegBGs.get(1));
		assertNotNull(AppApplication.alRegBGs.get(2));
	}
}
