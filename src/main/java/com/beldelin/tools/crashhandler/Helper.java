/*
 * Static helpers for crash handling: formatting timestamps, turning a throwable and its causes
 * into text, writing a crash report file and showing a toast. Callers must set the shared static
 * context before SaveCrashInfo or ShowCrashTips run, since both read it. SaveCrashInfo builds its
 * report from GetDateStr, memory figures from ActivityManager and Debug, the caller's key/value
 * pairs and a stack trace string such as GetStacktrace returns.
 */
package com.beldelin.tools.crashhandler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class Helper
{
	static final String TAG = "KLHelper";
	/**
	 * While this is null, SaveCrashInfo throws a NullPointerException, which it catches and logs,
	 * and ShowCrashTips passes a null context to the toast.
	 */
	public static Context context = null;
	
	/**
	 * One formatter shared by all callers, one at a time. It gives digits in the form
	 * yyyy-MM-dd HH:mm:ss, and a null date means now.
	 */
	static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
	
	public static synchronized String GetDateStr(Date d) 
	{
		if (d == null) {
			d = new Date();
		}
		return formatter.format(d);
	}

	public static boolean IsExternalStorageReady() 
	{
		// Only a read-write mount counts, so a read-only mount gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String GetStacktrace(Throwable aThrowable) 
	{
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);

		// Walks getCause until null and appends each cause's own full trace after the top one, so
		// A caused by B gives A's trace and then B's.
		Throwable c = aThrowable.getCause();
		while (c != null) {
			c.printStackTrace(printWriter);
			c = c.getCause();
		}

		printWriter.close();
		return result.toString();
	}

	public static void SaveCrashInfo(String filename, HashMap<String, String> extrainfo, String stackTrace)
	{
		if (!IsExternalStorageReady())
		{
			Log.e(Helper.TAG, "SaveCrashFile, external storage not mounted");
			return;
		}

		FileWriter fw = null;
		try
		{
			// The file is always crash.txt, and FileWriter truncates it, so each call replaces the
			// last report; filename only fills the title line.
			String filepath = context.getExternalFilesDir(null).toString() + "/crash.txt";
			Log.i(Helper.TAG, "save file:" + filepath);
			fw = new FileWriter(filepath);
			fw.write("title:" + filename);
			fw.write("\n");
			fw.write("time:" + GetDateStr(null));
			fw.write("\n");
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memoryInfo);
			fw.write("availMem: " + memoryInfo.availMem + ", totalMem: " + memoryInfo.totalMem + ", lowMemory: "
					+ memoryInfo.lowMemory);
			fw.write("\n");
			Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(debugInfo);
			fw.write("dalvikPss: " + debugInfo.dalvikPss + ", dalvikPrivateDirty: " + debugInfo.dalvikPrivateDirty + ", dalvikPss: "
					+ debugInfo.dalvikSharedDirty + ", nativePss: " + debugInfo.nativePss + ", nativePrivateDirty: "
					+ debugInfo.nativePrivateDirty + ", nativeSharedDirty: " + debugInfo.nativeSharedDirty);
			fw.write("\n");

			fw.write("getNativeHeapSize: " + Debug.getNativeHeapSize() + ", getNativeHeapAllocatedSize: "
					+ Debug.getNativeHeapAllocatedSize() + ", getNativeHeapFreeSize: " + Debug.getNativeHeapFreeSize());
			fw.write("\n");
			// One key=value line is written per entry, in the map's iteration order. A null map or
			// value is caught as a NullPointerException and leaves a partial file.
			for (Map.Entry<String, String> entry : extrainfo.entrySet())
			{
				fw.write(entry.getKey());
				fw.write("=");
				fw.write(entry.getValue());
				fw.write("\n");
			}
			fw.write(stackTrace);
			fw.write("\n");
			fw.close();
		} catch (NullPointerException e) {
			Log.e(Helper.TAG, "SaveCrashFile, error", e);
		} catch (IOException e) {
			Log.e(Helper.TAG, "SaveCrashFile, error", e);
		} finally {
			// What was written before a failure is kept.
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					Log.e(Helper.TAG, "SaveCrashFile, error", e);
				}
			}
		}
	}

	public static void ShowCrashTips()
	{
		new Thread()
		{ 
			public void run() 
			{
				// Toast needs a Looper on the thread that shows it, so this worker prepares one.
				// loop then blocks, and nothing here quits it.
				Looper.prepare();
				Toast.makeText(Helper.context, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
				Looper.loop();
			} 
		}.start();
	}
}
