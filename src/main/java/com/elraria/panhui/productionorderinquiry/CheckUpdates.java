/*
 * Checks for a newer build off the main thread and hands the outcome to the main thread.
 * doInBackground reads a version code from the second URL and compares it with the installed
 * versionCode. Only when the server's code is higher does it download the first URL to
 * poinquiry.apk in the app's external files directory. onPostExecute then either shows the
 * returned message as a toast or opens the package installer on that file. The apkFile field
 * carries the result between the two steps, and it is set only after the file is fully written.
 */
package com.elraria.panhui.productionorderinquiry;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

// checks the web server for a newer version of the program: params are the apk url and the versioncode url
public class CheckUpdates extends AsyncTask<String, Void, String>
{
    private final Context context;
    private File apkFile = null;

    public CheckUpdates(Context _context)
    {
        context = _context;
    }

    @Override
    protected String doInBackground(String[] params)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(params[1]).openStream()));
            // Only the first line counts, trimmed, so "15\n" gives 15; a missing line or
            // non-numeric text throws and ends up in the failure message below.
            int serverVersionCode = Integer.parseInt(reader.readLine().trim());
            reader.close();

            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Equal codes count as up to date: with installed 14, a server value of 14 stops here
            // and 15 downloads.
            if(serverVersionCode <= versionCode)
                return "program is up to date";

            // download the new version
            File file = new File(context.getExternalFilesDir(null), "poinquiry.apk");
            InputStream in = new URL(params[0]).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports end of stream.
            for(int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            out.close();
            in.close();
            apkFile = file;
            return null;
        } catch(Exception e)
        {
            // Any failure becomes the toast text, and apkFile stays null so onPostExecute shows
            // it.
            return "update check failed: " + e;
        }
    }

    @Override
    protected void onPostExecute(String msg)
    {
        if(apkFile == null)
        {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // open the package installer on the downloaded apk
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
