/*
 * Static device probes: descriptive strings from Build fields, total RAM and process memory
 * through ActivityManager on the Cocos2dxActivity context, and CPU core count and maximum
 * frequency read from sysfs. getMemory and getAverageCpuFrequency turn any failure into 0.
 */
package md.stellar.com;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.InputStream;
import java.util.Scanner;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    public static String getInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String fullModel;
        // The case-sensitive prefix check avoids doubling the brand, e.g. manufacturer "Google"
        // with model "Pixel 7" and release "14" gives "Google Pixel 7 (14)".
        if (model.startsWith(manufacturer)) {
            fullModel = model;
        } else {
            fullModel = manufacturer + " " + model;
        }
        return fullModel + " (" + androidVersion + ")";
    }

    public static int getMemory() {
        try {
            ActivityManager actManager = (ActivityManager) Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (actManager == null) {
                return 0;
            }
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long totalMemory = memInfo.totalMem;

            // totalMem is in bytes; dividing by 1048576 gives whole MiB, so 4294967296 becomes
            // 4096.
            return (int) (totalMemory / 1048576.0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static final String readFully(InputStream in) {
        StringBuilder b = new StringBuilder();
        Scanner scan = new Scanner(in);
        while (scan.hasNextLine()) {
            // nextLine drops line terminators and lines are joined with no separator, so a
            // one-line sysfs value like "1800000\n" parses cleanly.
            b.append(scan.nextLine());
        }
        return b.toString();
    }

    private static int readSystemFileAsInt(final String pSystemFile) throws Exception {
        InputStream in = null;
        Process process = null;

        try {
            process = new ProcessBuilder(new String[]{"/system/bin/cat", pSystemFile}).start();

            in = process.getInputStream();
            final String content = readFully(in);
            return Integer.parseInt(content);
        } catch (final Exception e) {
            // Any failure, including a non-numeric file, is rethrown wrapped; the finally block
            // still closes the stream and destroys the cat process.
            throw new Exception(e);
        } finally {
            if (in != null) {
                in.close();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static int getAverageCpuFrequency() {
        try {
            final int cores = getCpuCores();
            int totalFreqSum = 0;
            // One unreadable core aborts the whole loop, so the method returns 0 rather than a
            // partial average.
            for (int core = 0; core < cores; core++) {
                final int freqCpu = readSystemFileAsInt(
                        "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq");
                totalFreqSum += freqCpu;
            }
            // sysfs reports kHz: four cores at 1800000 sum to 7200000, /1000 is 7200, /4 gives
            // 1800 MHz.
            return totalFreqSum / 1000 / cores; //Mhz
        } catch (final Exception e) {
            Log.e(TAG, "getCpuAverageFrequency error: ", e);
            return 0;
        }
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getFreeMemory() {
        return "";
    }

    public static float getMemoryUsage() {
        ActivityManager am = (ActivityManager) Cocos2dxActivity.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo mi = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];
        // Totals are in kB and the division is integer before widening to float, so 153600 kB
        // reports 150.0.
        return (mi.getTotalPrivateDirty() + mi.getTotalPrivateClean()) / 1024;
    }
}
