package com.elraria.panhui.productionorderinquiry;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

import stubs.TdsServer;
import stubs.WebServer;

/** The stand-ins for the hosts the app names, started once on the ports it uses, and their data. */
class Hosts
{
    static final File WWW = new File("target/www");
    private static boolean started;

    static synchronized void start() throws Exception
    {
        if(started) return;
        TdsServer.start(1433);
        WebServer.start(80, WWW);
        started = true;
    }

    static void insert(String table, String columns, Object... values) throws SQLException
    {
        String marks = new String(new char[values.length]).replace("\0", ",?").substring(1);
        try(Connection c = DriverManager.getConnection(TdsServer.URL);
            PreparedStatement ps = c.prepareStatement("insert into " + table + "(" + columns + ") values(" + marks + ")"))
        {
            for(int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.execute();
        }
    }

    /** A plain picture of the given size, as JPEG, behind the given number of leading bytes. */
    static byte[] picture(int width, int height, int skip) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[skip]);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void serve(String path, byte[] content) throws IOException
    {
        File file = new File(WWW, path);
        file.getParentFile().mkdirs();
        try(OutputStream out = new FileOutputStream(file))
        {
            out.write(content);
        }
    }

    /** Runs the main looper until the condition holds, as the device would while the background work goes on. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for(long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20))
        {
            if(System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
