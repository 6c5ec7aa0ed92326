// Stand-in for the company's SQL Server (sqlserver.example:1433, database AX40SP1_PRO), which cannot be had here:
// a small TDS 7.1 server that takes just what jTDS 1.3.1 sends (LOGIN7, SQL batches, RPC sp_prepare/sp_execute)
// and hands every statement to one shared in-memory H2 database in MSSQLServer mode, whose real results it sends
// back. Loads stubs/schema.sql, then the SQL files it is given.  Run: java stubs.TdsServer PORT [FILE.sql ...]
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public class TdsServer implements Runnable
{
    public static final String URL = "jdbc:h2:mem:AX40SP1_PRO;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;"
            + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static ServerSocket server;

    private final Socket socket;
    private final Connection h2;
    private final List<String> prepared = new ArrayList<String>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        Thread.currentThread().join();
    }

    /** Starts the server once (later calls only load their files); serves each connection on a thread of its own. */
    public static synchronized void start(int port, String... sqlFiles) throws Exception
    {
        Connection admin = DriverManager.getConnection(URL);
        if(server == null) admin.createStatement().execute("RUNSCRIPT FROM 'stubs/schema.sql'");
        for(String file : sqlFiles) admin.createStatement().execute("RUNSCRIPT FROM '" + file + "'");
        if(server != null) return;
        server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            try
            {
                while(true) new Thread(new TdsServer(server.accept(), DriverManager.getConnection(URL))).start();
            } catch(IOException | SQLException e)
            {
                e.printStackTrace();
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** DATALENGTH(binary) of SQL Server, which H2 lacks; schema.sql makes it an alias. */
    public static Integer dataLength(byte[] value)
    {
        return value == null ? null : value.length;
    }

    private TdsServer(Socket socket, Connection h2)
    {
        this.socket = socket;
        this.h2 = h2;
    }

    @Override
    public void run()
    {
        try(Socket s = socket; Connection db = h2)
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while(true)
            {
                // a message is one or more packets: type, status (1 = last), length with the 8 byte header, ...
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] header = new byte[8];
                do
                {
                    in.readFully(header);
                    byte[] data = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
                    in.readFully(data);
                    message.write(data);
                } while((header[1] & 1) == 0);
                ByteBuffer b = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                if(header[0] == 0x10) login(b);
                else if(header[0] == 0x01) execute(text(b, b.remaining()), new ArrayList<Object>());
                else if(header[0] == 0x03) rpc(b);
                else done(0x20, 0);
                send(s.getOutputStream());
            }
        } catch(EOFException e)
        {
            // the client closed the connection
        } catch(IOException | SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the database name is read from the login packet; user and password are never checked,
     * so every login succeeds, unlike SQL Server, which authenticates the client.
     */
    private void login(ByteBuffer b)
    {
        String database = text(b.position(b.getShort(68)), b.getShort(70) * 2);
        String product = "H2 stand-in";
        bytes(0xAD);
        short2(10 + product.length() * 2);
        bytes(1, 0x71, 0, 0, 1, product.length());
        ucs2(product);
        bytes(8, 0, 0, 0);
        bytes(0xE3);
        short2(3 + database.length() * 2);
        bytes(1, database.length());
        ucs2(database);
        bytes(0, 0xE3, 8, 0, 7, 5);
        out.write(COLLATION, 0, 5);
        bytes(0);
        done(0, 0);
    }

    private void rpc(ByteBuffer b) throws SQLException
    {
        int proc = b.getShort() == -1 ? b.getShort() : -1;
        b.getShort();
        List<Object> params = new ArrayList<Object>();
        while(b.hasRemaining())
        {
            b.position(b.position() + 2 * (b.get() & 0xFF) + 2); // name and status
            int type = b.get() & 0xFF;
            if(type == 0x26) // INTN
            {
                b.get();
                int len = b.get();
                params.add(len == 0 ? null : len == 4 ? (Object) b.getInt() : (Object) b.getLong());
            } else if(type == 0xE7) // NVARCHAR
            {
                b.getShort();
                b.position(b.position() + 5);
                int len = b.getShort();
                params.add(len == -1 ? null : text(b, len));
            } else if(type == 0x63) // NTEXT
            {
                b.position(b.position() + 9);
                params.add(text(b, b.getInt()));
            } else throw new SQLException("parameter type not handled by the stand-in: " + type);
        }
        // Only procedure ids 11 and 12 do anything; any other procedure gets a bare DONE without
        // being run, whereas SQL Server would execute it.
        if(proc == 11) // sp_prepare: @handle OUTPUT, @params, @stmt, @options
        {
            prepared.add(((String) params.get(2)).replaceAll("@P\\d+", "?"));
            bytes(0x79, 0, 0, 0, 0, 0xAC, 0, 0, 0, 1, 0, 0, 0, 0, 0x26, 4, 4);
            int4(prepared.size());
            done(0, 0);
        } else if(proc == 12) // sp_execute: @handle, then the values
            execute(prepared.get((Integer) params.get(0) - 1), params.subList(1, params.size()));
        else done(0, 0);
    }

    private void execute(String sql, List<Object> params)
    {
        // SET statements are acknowledged without being run, so session options have no effect
        // here, whereas SQL Server applies them to the connection.
        if(sql.startsWith("SELECT @@MAX_PRECISION")) sql = "SELECT 38"; // SQL Server's largest decimal precision
        else if(sql.trim().toUpperCase().startsWith("SET "))
        {
            done(0, 0);
            return;
        }
        try(PreparedStatement ps = h2.prepareStatement(sql))
        {
            for(int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            if(ps.execute()) result(ps.getResultSet());
            else done(0x10, ps.getUpdateCount());
        } catch(SQLException e)
        {
            String msg = String.valueOf(e.getMessage());
            bytes(0xAA);
            short2(12 + msg.length() * 2);
            // Every H2 error goes out as number 50000 with severity 16, while SQL Server reports
            // each error with its own number and severity.
            int4(50000);
            bytes(1, 16);
            short2(msg.length());
            ucs2(msg);
            bytes(0, 0, 0, 0);
            done(2, 0);
        }
    }

    private void result(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int[] types = new int[n + 1];
        bytes(0x81);
        short2(n);
        for(int i = 1; i <= n; i++)
        {
            bytes(0, 0, 1, 0);
            switch(md.getColumnType(i))
            {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                    bytes(types[i] = 0x26, 4);
                    break;
                case Types.BIGINT:
                    bytes(types[i] = 0x26, 8);
                    break;
                // Decimal and numeric columns go out as 8-byte floats rather than SQL Server's
                // exact decimal type, so values lose exactness beyond double precision.
                case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                    bytes(types[i] = 0x6D, 8); // FLTN
                    break;
                case Types.DATE: case Types.TIMESTAMP:
                    bytes(types[i] = 0x6F, 8); // DATETIMN
                    break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    bytes(types[i] = 0x22); // IMAGE, with an empty table name
                    int4(Integer.MAX_VALUE);
                    short2(0);
                    break;
                default:
                    bytes(types[i] = 0xE7); // NVARCHAR
                    short2(8000);
                    out.write(COLLATION, 0, 5);
            }
            bytes(md.getColumnLabel(i).length());
            ucs2(md.getColumnLabel(i));
        }
        int rows = 0;
        for(; rs.next(); rows++)
        {
            bytes(0xD1);
            for(int i = 1; i <= n; i++)
            {
                if(types[i] == 0x22)
                {
                    byte[] v = rs.getBytes(i);
                    if(v == null) bytes(0);
                    else
                    {
                        bytes(16); // text pointer and time stamp, unused
                        out.write(new byte[24], 0, 24);
                        int4(v.length);
                        out.write(v, 0, v.length);
                    }
                } else if(types[i] == 0xE7)
                {
                    String v = rs.getString(i);
                    short2(v == null ? -1 : v.length() * 2);
                    if(v != null) ucs2(v);
                } else if(rs.getObject(i) == null) bytes(0);
                else if(types[i] == 0x6F)
                {
                    Timestamp t = rs.getTimestamp(i);
                    bytes(8);
                    int4((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDateTime().toLocalDate()));
                    int4((int) (t.toLocalDateTime().toLocalTime().toNanoOfDay() * 3 / 10000000));
                } else if(types[i] == 0x6D)
                {
                    bytes(8);
                    int8(Double.doubleToLongBits(rs.getDouble(i)));
                } else if(md.getColumnType(i) == Types.BIGINT)
                {
                    bytes(8);
                    int8(rs.getLong(i));
                } else
                {
                    bytes(4);
                    int4(rs.getInt(i));
                }
            }
        }
        done(0x10, rows);
    }

    private void done(int status, int count)
    {
        bytes(0xFD);
        short2(status);
        short2(0);
        int4(count);
    }

    /** Sends what was written as reply packets (type 4) of at most 4096 bytes. */
    private void send(OutputStream os) throws IOException
    {
        byte[] data = out.toByteArray();
        out.reset();
        int at = 0, id = 1;
        do
        {
            int len = Math.min(4088, data.length - at);
            os.write(new byte[]{4, (byte) (at + len == data.length ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id++, 0});
            os.write(data, at, len);
            at += len;
        } while(at < data.length);
        os.flush();
    }

    private static String text(ByteBuffer b, int byteCount)
    {
        String s = new String(b.array(), b.position(), byteCount, UTF_16LE);
        b.position(b.position() + byteCount);
        return s;
    }

    private void bytes(int... values)
    {
        for(int v : values) out.write(v);
    }

    private void short2(int v)
    {
        bytes(v, v >> 8);
    }

    private void int4(int v)
    {
        bytes(v, v >> 8, v >> 16, v >> 24);
    }

    private void int8(long v)
    {
        int4((int) v);
        int4((int) (v >> 32));
    }

    private void ucs2(String s)
    {
        byte[] b = s.getBytes(UTF_16LE);
        out.write(b, 0, b.length);
    }
}
