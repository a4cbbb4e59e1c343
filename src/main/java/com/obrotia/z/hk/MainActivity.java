/*
 * Hosts a Unity player and exposes Java methods that the game calls for store purchases, Google
 * sign-in, QR scanning, copying bundled or expansion-file assets to disk, runtime permissions,
 * vibration, clipboard and storage figures. onCreate binds the Play billing service into mService,
 * builds the sign-in client and initialises GooglePlayUtils, and onDestroy releases the binding
 * and the helper. Work that ends in another activity or a permission dialog is started with a
 * request code and finished in onActivityResult or onRequestPermissionsResult. Those callbacks
 * report back to named Unity objects through UnityPlayer.UnitySendMessage. Asset copies and store
 * queries run on new threads, and clipboard writes are posted to the UI thread.
 */
package com.obrotia.z.hk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.umeng.socialize.UMShareAPI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Set by InitGoogleSignIn during onCreate, so GoogleLogin may only be called after onCreate
     * has run.
     */
    GoogleSignInClient googleSignInClient;//google登录
    GoogleSignInOptions gso;

    /**
     * Billing stub that is null until onServiceConnected runs and null again after
     * onServiceDisconnected, so readers such as getAllSku may receive null.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Turns the raw binder into the AIDL interface; connection callbacks arrive on the
            // main thread, while getAllSku reads this field from a worker thread.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    /**
     * Request codes that tell the scanner result (10) apart from the sign-in result (11) in
     * onActivityResult, so the two values must stay different.
     */
    private static final int QR_CODE = 10;//Android二维码扫码识别
    private static final int googleLoginCode = 11;//google登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // layoutInDisplayCutoutMode exists only from API 28, which is why the cutout setup is
        // limited to P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            InitAndroidPScreenAdapation();
        }

        //谷歌支付绑定服务
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes the bind explicit; with
        // BIND_AUTO_CREATE the service is started if needed, and the stub arrives later in
        // mServiceConn rather than here.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        InitGoogleSignIn();//google登录SDK初始化

        GooglePlayUtils.init(this);//初始化Google支付


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding is released whether or not the service is connected.
        unbindService(mServiceConn);
        GooglePlayUtils.destory();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the share SDK first, whatever its request code, including codes
        // meant for the branches below.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);//友盟分享

        // The billing helper is asked first; when it returns true the result was its own, and the
        // QR and sign-in branches are skipped.
        if (GooglePlayUtils.mHelper.handleActivityResult(requestCode, resultCode, data)) {

        } else {
            if (requestCode == QR_CODE) {
                Log.d("unity", "二维码 resultCode" + resultCode + " data = " + data);
                // A null intent ends handling silently, with no toast and no message to Unity.
                if (data == null) {
                    return;
                }
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    Toast.makeText(MainActivity.this, "Failed to parse QrCode", Toast.LENGTH_LONG).show();
                    return;
                }
                // result_type: 1 成功，2 失败
                if (bundle.getInt("result_type") == 1) {
                    // result_type 1 carries the decoded text in result_string, which is passed
                    // unchanged to QRCodeCallBckInfo on the Unity object QRCode; type 2 and any
                    // other value only show a toast.
                    String result = bundle.getString("result_string");
                    UnityPlayer.UnitySendMessage("QRCode", "QRCodeCallBckInfo", result);
                } else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(MainActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Failed to parse QrCode", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == googleLoginCode) {
                // getSignedInAccountFromIntent returns a completed task for failures as well as
                // successes, so handleResult runs in both cases.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleResult(task);
            }
        }

    }

    void InitGoogleSignIn() {
        // Games sign-in plus requestIdToken asks for an ID token issued for the server client id
        // in resources, and requestEmail adds the email scope; GoogleLogin uses the client built
        // from these options.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }


    //Google登录
    public void GoogleLogin() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The outcome returns through onActivityResult under googleLoginCode and then reaches
        // handleResult.
        startActivityForResult(signInIntent, googleLoginCode);
    }

    // Google登录回调
    private void handleResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class rethrows a failed sign-in as ApiException, which
            // is caught below; on success only the account id and whether a token arrived are
            // logged, and nothing is sent to Unity.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.e("unity", account.getId() + " token received:" + (account.getIdToken() != null));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("unity", "Google登录回调异常:" + e);
        }
    }

    //支付
    void pay(String productID, String callBackInfo) {
        Log.e("unity", "pay");
        // If the helper is not yet initialised, this call only initialises it and does not start a
        // purchase, so the game has to call pay again.
        if (!GooglePlayUtils.isInit) {
            GooglePlayUtils.init(this);
        } else {
            GooglePlayUtils.pay(this, productID, callBackInfo);
        }
    }

    //获取所有商品信息
    public void getAllSku() {
        // The SKU query runs off the UI thread and receives whatever mService holds at that
        // moment, which is null if the billing connection is not yet made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GooglePlayUtils.getAllSku(mService, MainActivity.this);
            }
        }).start();
    }


    public void LoadAB(String openPath, String outputPath, boolean isObb) throws IOException {


        // Copies one asset to outputPath/openPath on a worker thread and reports "openPath,true"
        // or "openPath,false" to ReadAndCopyFileAndroidCallback on the Unity object SDKUtillity.
        new Thread(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
            public void run() {
                try {

                    //读取
                    InputStream is;
                    if (isObb) {
                        // The expansion file is named main.<versionCode>.<package>.obb inside
                        // getObbDir(); with version code 12 and a top-task package of
                        // com.obrotia.z.hk it becomes <obbDir>/main.12.com.obrotia.z.hk.obb.
                        String path = getObbDir().getPath() + "/main." + MainActivity.getVersionCode(MainActivity.this) +
                                "." + getAppPackageName(MainActivity.this) + ".obb";

                        //判断文件是否存在
                        if (!(new File(path)).exists()) {
                            Log.e("unity", "obb文件未找到path:" + path);
                            UnityPlayer.UnitySendMessage("SDKUtillity", "ReadAndCopyFileAndroidCallback", openPath + ",false");
                            return;
                        }

                        // Entries are looked up under the assets/ prefix inside the zip, so
                        // openPath is given relative to that folder, as it is for getAssets().open
                        // in the other branch.
                        ZipResourceFile expansionFile = new ZipResourceFile(path);
                        is = expansionFile.getInputStream("assets/" + openPath);
                        // An entry that the OBB does not hold gives null and is reported as ",false".
                        if (is == null) {
                            throw new FileNotFoundException("assets/" + openPath);
                        }
                    } else {
                        is = MainActivity.this.getAssets().open(openPath);
                    }

                    //构建输出路径文件夹
                    File file = new File(outputPath);
                    // mkdir creates only the last folder of outputPath, and no folder is created
                    // for a subpath inside openPath, so a missing parent ends in an IOException
                    // and a false callback.
                    if (!file.exists()) {
                        file.mkdir();
                    }

                    //创建输出文件
                    String TempOutputPath = outputPath + "/" + openPath;
                    file = new File(TempOutputPath);
                    // Opening a FileOutputStream truncates an existing file, so a copy replaces
                    // earlier content rather than appending to it.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    //创建写入流
                    FileOutputStream fos = new FileOutputStream(file);
                    //读取流写入流
                    byte[] btData = new byte[1024 * 1024 * 2];
                    // Data is copied in chunks of up to 2 MiB (2,097,152 bytes); read returns -1
                    // only at end of stream, and each write uses the count actually read, so the
                    // last partial chunk is written at its true length.
                    int size = 0;
                    while ((size = is.read(btData)) != -1) {
                        fos.write(btData, 0, size);
                    }
                    fos.flush();

                    //释放资源
                    is.close();
                    fos.close();
                    // Success is reported only after the output has been flushed and both streams
                    // closed.
                    UnityPlayer.UnitySendMessage("SDKUtillity", "ReadAndCopyFileAndroidCallback", openPath + ",true");
                } catch (IOException e) {
                    Log.v("unity", "文件拷贝操作失败:" + e.getMessage());
                    UnityPlayer.UnitySendMessage("SDKUtillity", "ReadAndCopyFileAndroidCallback", openPath + ",false");
                }
            }
        }).

                start();

    }

    //查询当前运行APP包名
    public String getAppPackageName(Context context) {
        // getRunningTasks(1) returns at most the top task, and the package of its top activity is
        // used, so get(0) requires that list to be non-empty.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName();
    }

    /**
     * 获取应用的VersionCode
     */
    public synchronized static int getVersionCode(Context context) {
        // 0 is returned when the package lookup throws, which would make LoadAB look for
        // main.0.<package>.obb.
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return versionCode;
    }

    /**
     * 复制文字到剪切板
     */
    public void CopyTextToClipboard(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label playerId is metadata only, and the pasted content is text;
                // runOnUiThread makes the clipboard write happen on the main thread, whichever
                // thread calls this method.
                ClipData clipData = ClipData.newPlainText("playerId", text);
                clipboardManager.setPrimaryClip(clipData);
            }
        });
    }

    public void InitVibrator(int isHeavy) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Only the value 1 selects the 1000 ms pulse; 0 and every other value give 100 ms.
        if (isHeavy == 1) {
            vibrator.vibrate(1000);//重震只震1秒
        } else {
            vibrator.vibrate(100);
        }
    }


    //扫描二维码
    public void DiscernQRCode() {
        // From API 23 the camera permission is checked at run time; when it is missing,
        // onRequestPermissionsResult starts the scanner under code 35 if the user grants it, and
        // nothing happens on denial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionCode_Qrcode);
            } else {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                startActivityForResult(intent, QR_CODE);
            }
        } else {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, QR_CODE);
        }
    }

    //开启安卓刘海屏适配
    private void InitAndroidPScreenAdapation() {
        // Full-screen together with SHORT_EDGES lets the window lay out into the display cutout
        // area on the short edges of the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    //全面屏适配
    public String StartScreenAdapation(boolean isDebug) {
        // Screen queries are passed to ScreenAdaptation together with this activity, and isDebug
        // is forwarded unchanged.
        return ScreenAdaptation.StartScreenAdapation(this, isDebug);
    }

    public int GetCircularBeadpx(boolean isDebug) {
        return ScreenAdaptation.GetCircularBeadpx(this, isDebug);
    }


    public int isAllScreenDevice() {
        // Converts the boolean result to 1 for true and 0 for false.
        return ScreenAdaptation.isAllScreenDevice(this) ? 1 : 0;
    }

    /**
     * 获取android手机数据分区剩余空间（MB），失败时返回1000
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int GetFreeDiskSpace() {
        // 1000 is returned when StatFs or getAvailableBytes throws; catching Throwable also covers
        // NoSuchMethodError below API 18, where getAvailableBytes is absent.
        int fFreeDiskSize = 1000;
        try {
            File path = Environment.getDataDirectory();
            StatFs sf = new StatFs(path.getPath());

            // Bytes are divided by 1048576 (1 MiB), so 5,368,709,120 free bytes become 5120.
            fFreeDiskSize = (int) (sf.getAvailableBytes() / 1048576);

        } catch (Throwable ex) {
            Log.e("Obrotia", "获取Android手机剩余内存失败");
        }

        return fFreeDiskSize;
    }

    /**
     * 获取数据分区总容量（MB）
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int GetAllMemory() {
        //取得数据分区路径
        File path = Environment.getDataDirectory();
        StatFs sf = new StatFs(path.getPath());

        // Total size is block size times block count, for example 4096 × 2,621,440 =
        // 10,737,418,240 bytes, which divided by 1024 twice gives 10240; unlike GetFreeDiskSpace
        // there is no fallback, so a StatFs failure reaches the caller.
        long blockSize = sf.getBlockSizeLong();
        long blockCount = sf.getBlockCountLong();

        long totalSize = blockSize * blockCount;//总的字节数
        return (int) (totalSize / 1024 / 1024);
    }

    /**
     * The ordinal of each constant is the integer passed to CheckPermissions: umengStatistics 0,
     * umengShare 1, location 2, yunva 3, qrcode 4, quickLoginInfo 5.
     */
    enum PermissionType {
        umengStatistics,
        umengShare,
        location,
        yunva,
        qrcode,
        quickLoginInfo,

    }

    /**
     * Request codes for the permission dialogs; onRequestPermissionsResult acts only on
     * permissionCode_Qrcode and permissionCode_quickLoginInfo.
     */
    int permissionCode_UmengStatistics = 30;
    int permissionCode_UmengShare = 31;
    int permissionCode_Yunva = 32;
    int permissionCode_Location = 34;
    int permissionCode_Qrcode = 35;
    int permissionCode_quickLoginInfo = 36;

    //检查权限，并获取权限
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void CheckPermissions(int type) {
        // Any int outside 0 to 5 makes values()[type] throw ArrayIndexOutOfBoundsException.
        PermissionType perType = PermissionType.values()[type];

        //如果SDK版本小于23，默认就是有权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install time, so only quickLoginInfo sends a
            // reply, "1", straight away.
            if (perType == PermissionType.quickLoginInfo) {
                UnityPlayer.UnitySendMessage("SDKUtillity", "AndroidCheckPermissionCallback", "1");
            }
            return;
        }

        // Each case requests its single permission only when it is not yet granted; only
        // quickLoginInfo reports an existing grant to Unity, and qrcode has no case, so type 4
        // does nothing here.
        switch (perType) {
            case umengStatistics:
                String perPhoneState = Manifest.permission.READ_PHONE_STATE;
                //判断是否已经获取了此权限
                if (checkSelfPermission(perPhoneState) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{perPhoneState}, permissionCode_UmengStatistics);
                }

                break;
            case umengShare:
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                //判断是否已经获取了此权限
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{permission}, permissionCode_UmengShare);
                }
                break;
            // Requests the same storage permission as umengShare but under its own request code,
            // so its result can be told apart and answered with "1" or "0".
            case quickLoginInfo:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                //判断是否已经获取了此权限
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{permission}, permissionCode_quickLoginInfo);
                } else {
                    UnityPlayer.UnitySendMessage("SDKUtillity", "AndroidCheckPermissionCallback", "1");
                }
                break;
            case yunva:
                permission = Manifest.permission.RECORD_AUDIO;
                //判断是否已经获取了此权限
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{permission}, permissionCode_Yunva);
                }
                break;
            case location:
                String perAccessCoarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION;
                //判断是否已经获取了此权限
                if (checkSelfPermission(perAccessCoarseLocation) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{perAccessCoarseLocation}, permissionCode_Location);
                }
                break;
        }
    }



    //权限请求回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before index 0 is read.
        if (requestCode == permissionCode_Qrcode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, QR_CODE);
        }
        // A denial shows a toast and sends "0"; results for all other request codes are passed to
        // super without further handling.
        if (requestCode == permissionCode_quickLoginInfo) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage("SDKUtillity", "AndroidCheckPermissionCallback", "1");
            } else {
                Toast.makeText(this, "No Permission", Toast.LENGTH_LONG).show();
                UnityPlayer.UnitySendMessage("SDKUtillity", "AndroidCheckPermissionCallback", "0");

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //获取Android厂商信息
    public String GetManufature() {
        // Returns the device maker string as the system reports it.
        return Build.MANUFACTURER;
    }
}
