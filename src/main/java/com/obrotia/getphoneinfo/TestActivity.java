/*
 * Runs a copy of the CPU-info parsing outside Unity. On creation it inflates activity_test, finds
 * the text view and calls getCpuInfo once, and results go to Logcat under tag "px" rather than to
 * UnitySendMessage. Its dealCPUInfo differs from the Unity version in how it handles Qualcomm
 * models, unknown hardware and whitespace.
 */
package com.obrotia.getphoneinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.obrotia.z.hk.R;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

public class TestActivity extends Activity {

    private TextView tv;
    String memory="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        tv = findViewById(R.id.tv);
        getCpuInfo();
    }

    public void getCpuInfo() {
        try {
            String path = "/proc/cpuinfo";
            FileReader fr = new FileReader(path);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            String s = "dasdasdasdsd";
            tv.append(s + "\n");
            if(s!=null){
                if (s.startsWith("Hardware")) {
                    dealCPUInfo(s);
                } else if (s.contains("Hardware")) {
                    String[] splitStr = s.split("Hardware");
                    dealCPUInfo("Hardware"+splitStr[1]);
                }
            }
            localBufferedReader.close();

            // This record, with cpuModel "Null" and the current memory, is logged whenever the
            // file opens, whether or not dealCPUInfo ran above.
            JSONObject test= new JSONObject();
            try {
                test.put("cpuModel", "Null");
                test.put("cpuVender", "N/A");
                test.put("memorySize", getAvailMemory());
                Log.d("px",test.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dealCPUInfo(String s){
        JSONObject sendInfo = new JSONObject();
        try {
            String cpuInput = s.toLowerCase();
            String cpuInfo = cpuInput;
            // Uses the same 11-character skip of "hardware\t: ", so "hardware\t: mt6765" leaves
            // "mt6765".
            cpuInfo = cpuInfo.substring(11, cpuInput.length());
            if (cpuInfo.startsWith("qualcomm")) {
                // Qualcomm Snapdragon
                String[] splitStr = cpuInput.split(",");
                cpuInfo = splitStr[1];
                cpuInfo = cpuInfo.substring(5, splitStr[1].length());
                // cpuVender is set only when the part after the comma starts with "msm"; any other
                // Qualcomm model logs a record with no cpuVender key.
                if (cpuInfo.startsWith("msm")) {
                    sendInfo.put("cpuVender", "qualcomm snapdragon");
                }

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
                cpuInfo = cpuInput;
                sendInfo.put("cpuVender", "N/A");
            }
            // Only spaces are removed here; tabs stay in the model string.
            cpuInfo = cpuInfo.replace(" ", "");
            Log.d("px",cpuInfo);
            sendInfo.put("cpuModel", cpuInfo);
            sendInfo.put("memorySize", getAvailMemory());
            Log.d("px",sendInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAvailMemory() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE) ;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Returns available memory in whole MiB, truncated, so 3221225472 bytes gives "3072".
        return String.valueOf(mi.availMem / 1048576L);
    }
}
