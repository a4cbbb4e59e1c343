/*
 * Robolectric tests of MainActivity's device, permission, scan, sign-in, file and billing calls.
 * launch builds the activity through setup and then idles the main looper, so work posted during
 * start-up has run. Each test calls a method and feeds answers back through onActivityResult or
 * onRequestPermissionsResult. It then checks the messages UnityLog reads from the log, toasts,
 * system services or copied files. No billing service is registered except in the destroy test,
 * which binds a PlayStoreBilling service to check unbinding.
 */
package com.obrotia.z.hk;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.obrotia.z.hk.UnityLog.await;
import static com.obrotia.z.hk.UnityLog.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared with BillingTest. Idling the main looper runs the tasks the activity queued during
     * setup before any check is made.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launchSetsCutoutModeAndBillingWithoutPlayStore() {
        MainActivity activity = launch();
        // Launch must set the window to draw into the cutout along the short edges.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertNotNull(GooglePlayUtils.mHelper);
        // With no billing service registered, IabHelper.startSetup reports failure at once, so the
        // helper exists but billing is not ready.
        assertFalse(GooglePlayUtils.isInit);
    }

    @Test
    public void qrScanAsksForCameraThenHandsScanResultToUnity() throws Exception {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.DiscernQRCode();
        // DiscernQRCode asks for the camera with request code 35. Granting it must start
        // CaptureActivity for a result with request code 10.
        assertEquals(35, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(35, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(10, scan.requestCode);

        // Type 1 with a result string goes to QRCode.QRCodeCallBckInfo. Type 2 shows one toast,
        // and an intent with no type shows a different one.
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", "hello"));
        assertEquals("QRCode.QRCodeCallBckInfo: hello", await("QRCode."));
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent());
        assertEquals("Failed to parse QrCode", ShadowToast.getTextOfLatestToast());
        // A cancelled scan shows no toast, so the count stays at the two shown above.
        activity.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void googleSignInLogsAccountOrFailure() {
        MainActivity activity = launch();
        activity.GoogleLogin();
        // GoogleLogin starts the sign-in activity with request code 11.
        assertEquals(11, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A returned account logs its id and whether a token came with it. A cancelled sign-in
        // logs an ApiException instead.
        activity.onActivityResult(11, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("42", "id-token")));
        assertEquals("42 token received:true", last("unity"));
        activity.onActivityResult(11, Activity.RESULT_CANCELED, null);
        assertTrue(last("unity").contains("ApiException"));
    }

    @Test
    public void loadAbCopiesFromAssetsOrObb() throws Exception {
        MainActivity activity = launch();
        File out = new File(activity.getCacheDir(), "ab");
        String callback = "SDKUtillity.ReadAndCopyFileAndroidCallback: ";
        // ui.ab comes from the app's assets. The callback names the file and whether the copy
        // succeeded, and missing.ab must report false.
        activity.LoadAB("ui.ab", out.getPath(), false);
        assertEquals(callback + "ui.ab,true", await(callback + "ui.ab"));
        assertEquals("asset bundle bytes\n", new String(Files.readAllBytes(new File(out, "ui.ab").toPath())));
        activity.LoadAB("missing.ab", out.getPath(), false);
        assertEquals(callback + "missing.ab,false", await(callback + "missing.ab"));

        // The OBB path needs a running task whose top activity is this one, and external storage
        // to be present.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ShadowEnvironment.addExternalDir("sdcard");
        // This expansion file does not exist yet, so the first OBB load reports false.
        File obb = new File(activity.getObbDir(), "main.1.com.obrotia.z.hk.obb");
        activity.LoadAB("obb.ab", out.getPath(), true);
        assertEquals(callback + "obb.ab,false", await(callback + "obb.ab"));
        // Once the zip holds assets/obb.ab, the same load copies that entry's bytes. other.ab is
        // not in the zip, so it fails.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/obb.ab"));
            zip.write("from the obb".getBytes());
        }
        activity.LoadAB("obb.ab", out.getPath(), true);
        await(callback + "obb.ab,true");
        assertEquals("from the obb", new String(Files.readAllBytes(new File(out, "obb.ab").toPath())));
        activity.LoadAB("other.ab", out.getPath(), true);
        assertEquals(callback + "other.ab,false", await(callback + "other.ab"));
    }

    @Test
    public void deviceCallsUseClipboardVibratorDiskAndBuild() {
        MainActivity activity = launch();
        // The text must land on the clipboard under the label playerId.
        activity.CopyTextToClipboard("player-7");
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("playerId", clip.getDescription().getLabel());
        assertEquals("player-7", clip.getItemAt(0).getText());

        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // InitVibrator(1) must vibrate for 1000 ms and InitVibrator(0) for 100 ms.
        activity.InitVibrator(1);
        assertEquals(1000, vibrator.getMilliseconds());
        activity.InitVibrator(0);
        assertEquals(100, vibrator.getMilliseconds());

        // registerStats takes total, free and available blocks. GetFreeDiskSpace must count the
        // 1024 available blocks, not the 2048 free ones, and GetAllMemory the 16384 total blocks,
        // each in units of 1048576 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16384, 2048, 1024);
        assertEquals(1024 * ShadowStatFs.BLOCK_SIZE / 1048576, activity.GetFreeDiskSpace());
        assertEquals(16384 * ShadowStatFs.BLOCK_SIZE / 1048576, activity.GetAllMemory());

        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("Xiaomi", activity.GetManufature());
    }

    @Test
    public void checkPermissionsAsksAndAnswersQuickLogin() throws Exception {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Type 5 asks for WRITE_EXTERNAL_STORAGE with request code 36 while the permission is not
        // granted.
        activity.CheckPermissions(5);
        assertEquals(36, shadow.getLastRequestedPermission().requestCode);
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(36, storage, new int[]{PERMISSION_GRANTED});
        assertEquals("SDKUtillity.AndroidCheckPermissionCallback: 1", await("SDKUtillity."));
        activity.onRequestPermissionsResult(36, storage, new int[]{PERMISSION_DENIED});
        assertEquals("SDKUtillity.AndroidCheckPermissionCallback: 0", await("SDKUtillity."));
        // An empty grant array counts as denied; by this point three callbacks have been logged.
        activity.onRequestPermissionsResult(36, storage, new int[0]);
        assertEquals(3, UnityLog.count());
        assertEquals("SDKUtillity.AndroidCheckPermissionCallback: 0", await("SDKUtillity."));

        // Once the permission is granted, type 5 answers 1 at once without asking, which makes the
        // fourth callback.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.CheckPermissions(5);
        assertEquals(4, UnityLog.count());
        assertEquals("SDKUtillity.AndroidCheckPermissionCallback: 1", await("SDKUtillity."));

        // The other types ask for their permission when it is missing.
        String[][] asks = {{READ_PHONE_STATE, "30"}, {WRITE_EXTERNAL_STORAGE, "31"}, {ACCESS_COARSE_LOCATION, "34"}, {RECORD_AUDIO, "32"}};
        // Storage is denied again first, so type 1 has something to ask for.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Type i must ask for asks[i][0] with request code asks[i][1].
        for (int type = 0; type < asks.length; type++) {
            activity.CheckPermissions(type);
            assertEquals(asks[type][0], shadow.getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(Integer.parseInt(asks[type][1]), shadow.getLastRequestedPermission().requestCode);
        }

        // API 23 has runtime permissions too.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        activity.CheckPermissions(5);
        assertEquals(36, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void destroyUnbindsBillingAndDisposesHelper() {
        // The activity's own billing bind reaches this PlayStoreBilling instance, so its mService
        // is set once the looper has run.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), new PlayStoreBilling(RuntimeEnvironment.getApplication()));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().mService);
        controller.destroy();
        // Destroy must unbind the same connection the activity stored, and must clear
        // GooglePlayUtils.mHelper.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(controller.get().mServiceConn));
        assertNull(GooglePlayUtils.mHelper);
    }
}
