/*
 * Runs the main activity under Robolectric against a local HTTP mirror served from a temporary
 * folder. Before each test, the fixture lays out one-byte apk files with set modification times
 * and starts the mirror on a free port. It then points the app at that mirror through the
 * xbmc.mirrors.url system property, and after each test it stops the server and clears the
 * property. The tests poll with waitFor until a view shows the expected text before asserting. The
 * install test follows one build through the download request, the completion broadcast, the
 * installer intent, the package-added broadcast and the receiver cleanup on destroy.
 */
package se.telsalio.xbmcupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import mirror.Mirror;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Path below the mirror root, so mirrorUrl + NIGHTLIES + NEWEST is the exact URI the download
	 * request must carry.
	 */
	private static final String NIGHTLIES = "nightlies/android/arm/";
	/**
	 * The arm nightly with the latest modification time, so it is the one the lookup should pick.
	 */
	private static final String NEWEST = "kodi-21.0-Omega-arm.apk";
	private static final String STABLE = "kodi-20.2-Nexus-arm.apk";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private HttpServer server;
	private String mirrorUrl;

	@Before
	public void startMirror() throws IOException
	{
		root = tmp.newFolder("mirror");
		apk(NIGHTLIES + "kodi-20.0-Nexus-arm.apk", 1000000000000L);
		// Times are epoch milliseconds. The x86 file gets the latest time in this folder, so
		// expecting NEWEST shows the lookup passes over it for the latest arm build.
		apk(NIGHTLIES + NEWEST, 1100000000000L);
		apk(NIGHTLIES + "kodi-21.0-Omega-x86.apk", 1200000000000L);
		apk("releases/android/arm/" + STABLE, 1000000000000L);
		// Port 0 lets the system pick a free port, which is read back from getAddress to build
		// mirrorUrl.
		server = Mirror.start(root, 0);
		mirrorUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("xbmc.mirrors.url", mirrorUrl);
	}

	@After
	public void stopMirror()
	{
		server.stop(0);
		// Cleared so a later test cannot reach the port of a stopped server.
		System.clearProperty("xbmc.mirrors.url");
	}

	@Test
	public void startShowsNewestBuildForChannelAndCpu()
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitForText(activity, R.id.newestXBMCVersionTxt, NEWEST);
		assertEquals(activity.getString(R.string.not_available), text(activity, R.id.currectXBMCVersionTxt));
		// Starting the screen creates this folder, and the install test later expects the download
		// to land there.
		assertTrue(new File(downloadDir(), "xbmcupdater").isDirectory());
	}

	@Test
	public void refreshChecksTheChannelNowChecked()
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForText(activity, R.id.newestXBMCVersionTxt, NEWEST);

		activity.findViewById(R.id.stableRb).performClick();
		activity.findViewById(R.id.refreshBtn).performClick();

		// STABLE exists only under releases, so this text changing proves the refresh used the
		// channel checked just before it.
		waitForText(activity, R.id.newestXBMCVersionTxt, STABLE);
	}

	@Test
	public void installedPackageVersionIsShown()
	{
		installXbmc("20.2");
		// An empty installed version as an earlier run leaves it on disk, not the literal ""
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
			.putString("INSTALLED_XBMC_VERSION", new String()).commit();

		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Expects the package's versionName even though the stored preference holds an empty
		// value.
		waitForText(activity, R.id.currectXBMCVersionTxt, "20.2");
	}

	@Test
	public void installDownloadsNewestBuildAndHandsItToTheInstaller() throws IOException
	{
		// The controller is kept so the screen can be destroyed at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Activity activity = controller.get();
		waitForText(activity, R.id.newestXBMCVersionTxt, NEWEST);

		activity.findViewById(R.id.installBtn).performClick();

		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The shadow records each enqueued request, and the test waits until exactly one has been
		// made.
		waitFor(() -> downloads.getRequestCount() == 1);
		DownloadManager.Request request = downloads.getRequest(0);
		File apk = new File(downloadDir(), "xbmcupdater/" + NEWEST);
		assertEquals(mirrorUrl + NIGHTLIES + NEWEST, shadowOf(request).getUri().toString());
		assertEquals("file://" + apk.getPath(), shadowOf(request).getDestination().toString());

		// The host's part: the download lands and is announced
		Files.write(apk.toPath(), new byte[] { 1 });
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Broadcasts reach their receivers only when the main looper runs.
		ShadowLooper.idleMainLooper();

		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file://" + apk.getPath(), installer.getData().toString());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// Another package changing is not the install
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		ShadowLooper.idleMainLooper();
		// The file still being there shows the receiver ignored a package other than
		// org.xbmc.kodi.
		assertTrue(apk.exists());

		// The installer's part: the package is added
		installXbmc("21.0");
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.xbmc.kodi")));

		waitForText(activity, R.id.currectXBMCVersionTxt, NEWEST);
		// The downloaded apk is removed once the install is seen, which leaves the folder empty.
		assertEquals(0, apk.getParentFile().list().length);

		// Leaving the screen stops its listening
		controller.destroy();
		// No receivers may remain registered once the activity is destroyed.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void mirrorWithoutMatchingBuildShowsNotAvailableAndInstallsNothing() throws InterruptedException
	{
		// Only the x86 nightly is left, so no build matches arm.
		for (File file : new File(root, NIGHTLIES).listFiles())
		{
			if (file.getName().endsWith("-arm.apk"))
			{
				file.delete();
			}
		}
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForText(activity, R.id.newestXBMCVersionTxt, activity.getString(R.string.not_available));

		activity.findViewById(R.id.installBtn).performClick();
		// An absence cannot be polled for, so the test gives the app a fixed half second, then
		// runs the looper once.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();

		assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void optionsMenuHoldsSettings()
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new RoboMenu(activity);

		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals(activity.getString(R.string.action_settings), menu.getItem(0).getTitle().toString());
	}

	private void apk(String path, long lastModified) throws IOException
	{
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		// Mirror sorts its listings by this time, newest first.
		file.setLastModified(lastModified);
	}

	private static void installXbmc(String versionName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "org.xbmc.kodi";
		info.versionName = versionName;
		// Registers the package with Robolectric's package manager, as if it had been installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static File downloadDir()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitForText(Activity activity, int id, String expected)
	{
		// Polls first, then asserts, so a timeout fails with both the expected and the actual
		// text.
		waitFor(() -> expected.equals(text(activity, id)));
		assertEquals(expected, text(activity, id));
	}

	// Waits, bounded, for the app's threads; their results reach the screen through the main looper
	static void waitFor(BooleanSupplier done)
	{
		// At most 500 rounds of 20 ms, about 10 s. The loop stops early as soon as done is true.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and stops waiting, which leaves the decision to the
				// caller's assertion.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Runs the looper once more, which also happens when done was true before the first round.
		ShadowLooper.idleMainLooper();
	}
}
