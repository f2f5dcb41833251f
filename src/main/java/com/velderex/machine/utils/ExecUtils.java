/*
 * Installs or uninstalls an Android package by starting a root shell through su and writing a
 * single pm command to it. Each argument is trimmed and single-quoted first. The caller gets the
 * shell's exit code, or -1 if starting or talking to the process throws.
 */
package com.velderex.machine.utils;

import android.util.Log;

import java.io.DataOutputStream;

public class ExecUtils {
    private static final String TAG = ExecUtils.class.getName();
    private static final String installHeader = "pm install -r ";
    private static final String uninstallHead = "pm uninstall ";


    public static int installApk(String apkLocation) {
        StringBuilder cmd = new StringBuilder(installHeader);
        cmd.append(quoteArg(apkLocation.trim()));
        return exec(cmd.toString());
    }

    public static int unInstallApk(String packageName) {
        StringBuilder cmd = new StringBuilder(uninstallHead);
        cmd.append(quoteArg(packageName.trim()));
        return exec(cmd.toString());
    }

    /**
     * Wraps the argument in single quotes and turns each inner ' into '\'' so the shell sees one
     * literal word. For example, a'b becomes 'a'\''b'.
     */
    private static String quoteArg(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private static int exec(String cmd) {
        int exc;
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream dos = new DataOutputStream(process.getOutputStream());
            dos.writeBytes(cmd + "\n");
            dos.flush();
            // Without exit the su shell keeps reading stdin and waitFor would not return.
            dos.writeBytes("exit\n");
            dos.flush();
            process.waitFor();
            // A bare exit gives the status of the last command, which is the pm command's result.
            exc = process.exitValue();
        } catch (Exception e) {
            exc = -1;
            Log.e(TAG, e.getMessage());
        }
        return exc;
    }
}
