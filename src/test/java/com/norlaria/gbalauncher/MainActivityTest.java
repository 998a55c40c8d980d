/*
 * Robolectric tests that run MainActivity through its launch paths: emulator found, alternate
 * emulator package, emulator missing with an install offer, an old SDK, and the storage permission
 * prompt. Each test registers fake activities through the shadow package manager and grants or
 * withholds storage permissions. It then builds the activity and checks the started intent, the
 * files copied into one shared storage folder, and any dialog or toast. Permission grants and
 * activity checking live on the application shadow. SDK_INT is static and is restored after each
 * test, so registration and permission setup must come before the activity is built.
 */
package com.norlaria.gbalauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolved against the working directory once, so the activity and every test see the same
     * absolute folder. Files written here stay between tests and runs.
     */
    private static final File STORAGE = new File("target/external-storage").getAbsoluteFile();
    /**
     * The folder the activity is expected to copy its assets into, beneath the storage root.
     */
    private static final File APP_FOLDER = new File(STORAGE, "MyBoy/com.norlaria.gbalauncher");
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Both emulator packages use this class name, so only the package part tells them apart.
     */
    private static final String EMULATOR = "com.fastemulator.gba.EmulatorActivity";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
    /**
     * Read when the test instance is built, before any test changes it, so restoreSdk can put back
     * the real value after the SDK 22 test.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void keepOneStorageFolder() {
        // FileProvider caches its roots for the whole JVM: every test uses the same folder.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * A filter with no type matches only intents that carry no MIME type. So the emulator filters
     * are passed null and expect an untyped launch, while the installer filter needs the APK type.
     */
    private void install(String packageName, String activity, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, activity);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * With both permissions already granted, the prompt is skipped. checkActivities(true) makes a
     * start whose intent no registered activity resolves throw, instead of being recorded
     * unnoticed. setup() drives the activity through create, start and resume.
     */
    private MainActivity launchGranted() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(application).checkActivities(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertStarts(MainActivity activity, String packageName, String scheme) {
        // getNextStartedActivity removes the intent it returns, so each launch can be checked only
        // once. Earlier code uses peek when it needs a second look.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(packageName, EMULATOR), started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(scheme, started.getData().getScheme());
        // A content uri is readable by the emulator only with the grant; a file uri needs none.
        assertEquals("content".equals(scheme), (started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchCopiesRomOverOldCopyAndStartsEmulator() throws Exception {
        install("com.fastemulator.gba", EMULATOR, "content", null);
        APP_FOLDER.mkdirs();
        // The old copy's bytes differ from the asset, so the later byte comparison proves the
        // activity overwrote the file rather than keeping it.
        Files.write(new File(APP_FOLDER, "rom.zip").toPath(), "older copy".getBytes());

        MainActivity activity = launchGranted();

        // Reads the asset straight from the source tree, so the tests must run with the module
        // root as working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/rom.zip")),
                Files.readAllBytes(new File(APP_FOLDER, "rom.zip").toPath()));
        Intent started = shadowOf(activity).peekNextStartedActivity();
        assertEquals("com.norlaria.gbalauncher.FileProvider", started.getData().getAuthority());
        assertStarts(activity, "com.fastemulator.gba", "content");
    }

    @Test
    public void fallsBackToAlternateEmulatorPackage() throws Exception {
        // Only the alternate package is registered, so a launch can succeed only with it as the
        // target.
        install("com.fastemulator.gbaES", EMULATOR, "content", null);

        assertStarts(launchGranted(), "com.fastemulator.gbaES", "content");
    }

    @Test
    public void missingEmulatorOffersInstallerOrFinishes() throws Exception {
        // No emulator is registered, only an installer for content APKs. The activity therefore
        // has to show its dialog, and the install intent it sends can resolve.
        install("com.android.packageinstaller", "InstallStart", "content", APK_TYPE);
        MainActivity activity = launchGranted();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Myboy.apk")),
                Files.readAllBytes(new File(APP_FOLDER, "Myboy.apk").toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(APK_TYPE, installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());

        // Second launch in the same test: the granted permissions, the installer and the copied
        // APK all remain. The dialog it shows becomes the latest, and cancelling it must start
        // nothing.
        MainActivity cancelled = launchGranted();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void oldDeviceLaunchesWithFileUriWithoutPrompt() throws Exception {
        // API 22 is below 23, where runtime permissions begin, and below 24, where file URIs may
        // still be passed to other apps.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        install("com.fastemulator.gba", EMULATOR, "file", null);
        // Set directly, because launchGranted would grant the permissions and hide whether the
        // activity asks.
        shadowOf(application).checkActivities(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nothing was granted, so a null request shows the activity did not prompt on this SDK.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertStarts(activity, "com.fastemulator.gba", "file");
    }

    @Test
    public void storagePromptLaunchesWhenGrantedAndFinishesWhenDenied() throws Exception {
        install("com.fastemulator.gba", EMULATOR, "content", null);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Activity.requestPermissions goes through startActivityForResult, so the request is
        // recorded as a started intent. Dropping it leaves the emulator launch next.
        // checkActivities is switched on only afterwards, so that unresolvable request cannot
        // throw.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(application).checkActivities(true);
        // No system prompt answers here, so the result is fed back by hand with the request code
        // the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                PERMISSIONS, granted);
        assertStarts(activity, "com.fastemulator.gba", "content");

        // Denied, then denied with "don't ask again": the toast and finish either way.
        for (boolean rationale : new boolean[] {true, false}) {
            // The rationale flag decides whether the denial counts as plain or as don't ask again,
            // and both must end in the same toast and finish.
            packageManager.setShouldShowRequestPermissionRationale(PERMISSIONS[0], rationale);
            ShadowToast.reset();
            // Turned off again, so the recorded permission request does not throw on the next
            // build.
            shadowOf(application).checkActivities(false);
            MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(refused).getNextStartedActivity();
            refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                    PERMISSIONS, denied);
            assertEquals("未给予权限，无法打开！", ShadowToast.getTextOfLatestToast());
            assertTrue(refused.isFinishing());
            assertNull(shadowOf(refused).getNextStartedActivity());
        }
    }
}
