/*
 * Gathers device facts for a Unity game, either returning them or sending them with
 * UnityPlayer.UnitySendMessage to the object "U3D". getCpuInfo scans /proc/cpuinfo for lines
 * mentioning "Hardware" and passes each one to dealCPUInfo. dealCPUInfo picks a vendor and model
 * and sends JSON with cpuModel, cpuVender and memorySize. When no such line exists, the record is
 * built from Build fields instead. Memory is reported in whole MiB, and each public call that
 * takes a debug argument overwrites the static isDebug flag that gates myDebug's logging.
 */
package com.obrotia.getphoneinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

public class GetPhoneInfo {
    private static GetPhoneInfo instance;
    private static boolean isDebug;

    public static GetPhoneInfo getInstance() {
        if (instance == null) {
            instance = new GetPhoneInfo();
        }
        return instance;
    }

    /**
     * Reads the sticky battery-changed broadcast by registering a null receiver, so no receiver
     * stays registered. It returns EXTRA_LEVEL as is, not divided by EXTRA_SCALE, or 0 when the
     * extra is absent. UnityPlayer.currentActivity must already be set.
     */
    public int getBattary(boolean debug){
        Context context = UnityPlayer.currentActivity;
        isDebug = debug;
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    public void getCpuInfo(boolean debug) {
        isDebug = debug;
        try {
            // read the cpuinfo file
            String path = "/proc/cpuinfo";
            FileReader fr = new FileReader(path);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            String s;
            // flag parameter that check whether find 'Hardware' information
            boolean isFind = false;
            // Every matching line calls dealCPUInfo, so a file with two Hardware lines sends two
            // messages to Unity.
            while ((s = localBufferedReader.readLine()) != null) {
                // deal with the string start with 'Hardware'
                if (s.startsWith("Hardware")) {
                    myDebug("'Hardware' in the start :"+s);
                    isFind = true;
                    dealCPUInfo(s);
                    // deal with the string that contain 'Hardware'
                } else if (s.contains("Hardware")) {
                    myDebug("'Hardware' in the middle :"+s);
                    isFind = true;
                    // Putting "Hardware" back at the front keeps dealCPUInfo's 11-character skip
                    // aligned: "x Hardware\t: mt6765" splits to "\t: mt6765" and becomes
                    // "Hardware\t: mt6765".
                    String[] splitStr = s.split("Hardware");
                    dealCPUInfo("Hardware"+splitStr[1]);
                }
            }
            localBufferedReader.close();
            // do if can not find 'Hardware' information
            if (!isFind){
                myDebug("Not find 'Hardware' in the cpuinfo");
                String cpuInfo = Build.HARDWARE;
                // Only a hardware value of exactly "qcom" is replaced by the board name, and
                // cpuVender is "N/A" on this path.
                if("qcom".equals(cpuInfo)){
                    cpuInfo = android.os.Build.BOARD;
                }
                JSONObject sendInfo= new JSONObject();
                sendInfo.put("cpuModel", cpuInfo);
                sendInfo.put("cpuVender", "N/A");
                sendInfo.put("memorySize", getAvailMemory());
                myDebug("sendInfo :"+sendInfo.toString());
                UnityPlayer.UnitySendMessage("U3D", "GetCPUresuit", sendInfo.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dealCPUInfo(String s){
        myDebug("dealCPUInfo :"+s);

        JSONObject sendInfo = new JSONObject();
        try {
            String cpuInput = s.toLowerCase();
            String cpuInfo = cpuInput;
            // intercept string start with 'Hardware'
            cpuInfo = cpuInfo.substring(11, cpuInput.length());
            if (cpuInfo.startsWith("qualcomm")) {
                // Qualcomm Snapdragon
                String[] splitStr = cpuInput.split(",");
                cpuInfo = splitStr[1];
                cpuInfo = cpuInfo.substring(5, splitStr[1].length());
                sendInfo.put("cpuVender", "qualcomm snapdragon");
            } else if (cpuInfo.startsWith("mt")) {
                // MediaTek
                sendInfo.put("cpuVender", "MediaTek");
            } else if (cpuInfo.startsWith("hisilicon")) {
                // Huawei
                sendInfo.put("cpuVender", "Huawei");
            } else if (cpuInfo.startsWith("samsung exynos")) {
                // Samsung
                sendInfo.put("cpuVender", "SAMSUNG");
            } else {
                // other
                sendInfo.put("cpuVender", "N/A");
            }
            // to remove the 'space' and 'tab'
            cpuInfo = cpuInfo.replace("\t", "");
            // For example, "samsung exynos 9810" is sent as "samsungexynos9810".
            cpuInfo = cpuInfo.replace(" ", "");
            sendInfo.put("cpuModel", cpuInfo);
            sendInfo.put("memorySize", getAvailMemory());

            myDebug("sendInfo :"+sendInfo.toString());
            // pack the info to json object and send it to the Unity object 'U3D' via 'GetCPUresuit'
            UnityPlayer.UnitySendMessage("U3D", "GetCPUresuit", sendInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same computation as getAvailMemory, but sends the MiB count to "U3D" through
     * "GetMemoryResuit" instead of returning it.
     */
    public void GetAvailableMemory() {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE) ;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        String memory= String.valueOf(mi.availMem / 1048576L);
        UnityPlayer.UnitySendMessage("U3D", "GetMemoryResuit", memory);
        }

    private String getAvailMemory() {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE) ;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes, and integer division by 1048576 truncates to whole MiB, so
        // 3221225472 bytes becomes "3072".
        return String.valueOf(mi.availMem / 1048576L);
    }

    private static void myDebug(String info) {
        if (isDebug) {
            Log.d("unity",info);
        }
    }
}
