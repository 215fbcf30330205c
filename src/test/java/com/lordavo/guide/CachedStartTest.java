package com.lordavo.guide;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The next start reads the backgrounds the first start cached, under native graphics as the start (Launch) runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachedStartTest {

	@BeforeClass
	public static void backend() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void nextStartReadsTheCachedBackgrounds() throws Exception {
		AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
		TestSupport.waitFor(TestSupport::backgroundsLoaded);
		assertTrue(app.getCacheDir().list().length > 0);

		AppApplication.bgList = null;
		app.onCreate();
		TestSupport.waitFor(TestSupport::backgroundsLoaded);
	}
}
