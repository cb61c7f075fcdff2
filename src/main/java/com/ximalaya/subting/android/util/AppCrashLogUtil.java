/*
 * Recovers log output from the app's previous run by remembering its process id across launches.
 * init must supply a Context first, because both the preference read and the preference write use
 * it. onError reads the id saved last time and scans a logcat dump for lines containing that id.
 * It then overwrites the saved id with the current process id, so the next launch looks at this
 * run.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppCrashLogUtil {
	private static final String TAG = AppCrashLogUtil.class.getName();
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String APP_LAST_PID_KEY = "APP_LAST_PID_KEY";
	
	private static Context sOutContext;
	public static void init(Context context) {
		sOutContext = context;
	}
	
	public static String onError() {
		String ret = null;
		
		String appId = getOutAppLastPid();
		// When no id is stored, nothing is collected and the method returns null rather than an
		// empty string.
		if(appId != null) {
			ret = getCrashLog(appId);
		}
		int pid = android.os.Process.myPid();
		setOutAppCurrentPid(""+pid);
		return ret;
	}
	private static String getOutAppLastPid() {
		return SharedPreferencesUtil.getInstance(sOutContext).getString(APP_LAST_PID_KEY);
	}
	
	private static void setOutAppCurrentPid(String currentPid) {
		SharedPreferencesUtil.getInstance(sOutContext).saveString(APP_LAST_PID_KEY, currentPid);
	}
	
	private static String getCrashLog(String appPid) {
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		commandLine.add("-d");
		Process process = null;
		BufferedReader bufferedReader = null;
		StringBuilder ret = new StringBuilder();
		try {
			process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                	break;
                }
                // Matching is by substring. Everything up to and including the first ") " is then
                // dropped. If that marker is missing, indexOf gives -1, so only the first
                // character is cut.
                if (line.contains(appPid)) {
                	int start = line.indexOf(") ");
                	line = line.substring(start + 2, line.length());
                	ret.append(line);
                	ret.append(LINE_SEPARATOR);
                }
            }
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
		} finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				}catch (Exception e) {
				}
			}
			if(process != null) {
				process.destroy();
			}
		}
		return ret.toString();
	}
}
