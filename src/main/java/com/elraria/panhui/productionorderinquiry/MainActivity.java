/*
 * Implements a one-screen lookup of production orders. The user types or scans a code, and a
 * background task fetches text details, a sketch and up to four stamp images from a SQL Server
 * database and an image web host. A barcode detector feeds the camera preview, and each hit fills
 * the search box and presses the search button for the user. The SearchDB task fills its own
 * fields off the UI thread, then shows them in onPostExecute. The shared field conn is opened and
 * closed within each task run.
 */
package com.elraria.panhui.productionorderinquiry;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MainActivity extends AppCompatActivity
{
    /**
     * Scrollable output area. It receives the whole text report built by SearchDB, or an error
     * message.
     */
    TextView textLog;
    ImageView imgSketch;
    ImageView        imgStamp1, imgStamp2, imgStamp3, imgStamp4;
    Button   buttonSearch;
    EditText editTextSearch;

    String ip;
    String db;
    /**
     * Connection used by the most recent SearchDB run; it is opened at the start of doInBackground
     * and closed before that method returns.
     */
    Connection         conn;
    /**
     * Adds pinch-zoom and pan to the sketch image; it needs update() after the image changes so
     * its matrix matches the new bitmap.
     */
    PhotoViewAttacher photoView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buttonSearch = findViewById(R.id.buttonSearch);
        textLog = findViewById(R.id.textViewLog);
        textLog.setMovementMethod(new ScrollingMovementMethod());
        editTextSearch = findViewById(R.id.editTextSearch);
        imgSketch = findViewById(R.id.imgSketch);
        // The sketch stays hidden until a search returns a bitmap; setView shows or hides it
        // together with the stamps.
        imgSketch.setVisibility(View.INVISIBLE);
        imgStamp1 = findViewById(R.id.imageStamp1);
        imgStamp2 = findViewById(R.id.imageStamp2);
        imgStamp3 = findViewById(R.id.imageStamp3);
        imgStamp4 = findViewById(R.id.imageStamp4);
        photoView = new PhotoViewAttacher(imgSketch);
        final Button buttonScan = findViewById(R.id.buttonCamera);


        // Lets the keyboard's Enter key run the same path as tapping Search.
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A soft-keyboard action can arrive with a null event, so only a real Enter key
                // event triggers the search here.
                if(event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    findViewById(R.id.buttonSearch).performClick();
                }
                // Returning false leaves the editor's default action handling in place after the
                // click.
                return false;
            }
        });


        // 搜索按钮 onClick
        buttonSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // hide input method
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard so the result text and sketch are not covered.
                in.hideSoftInputFromWindow(editTextSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Hides the camera preview; hiding the SurfaceView destroys its surface, which
                // stops the camera through surfaceDestroyed.
                cameraView.setVisibility(View.INVISIBLE);

                // Reads the search text before the box is cleared a few lines below.
                String searchStr = ((EditText) findViewById(R.id.editTextSearch)).getText().toString();

                // search with AsyncTask
                SearchDB searchdb = new SearchDB();
                // A new SearchDB is created for each click because an AsyncTask instance can be
                // executed only once; results appear later in onPostExecute.
                searchdb.execute(searchStr);

                // Runs right after starting the task, before any new bitmap exists; onPostExecute
                // calls update again once the sketch is set.
                photoView.update();

                // The box is emptied for the next scan, and the last search stays visible as the
                // hint.
                editTextSearch.setText("");
                editTextSearch.setHint(searchStr);
            }
        });


        // 扫描按钮 onClick
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide sketch and stamps
                setView(View.INVISIBLE);

                // hide input method
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(editTextSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Making the preview visible creates its surface, which starts the camera in
                // surfaceCreated.
                cameraView.setVisibility(SurfaceView.VISIBLE);
            }
        });

        // camera source
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.CODE_128 | Barcode.CODE_39 | Barcode.QR_CODE)
                .build();

        // The detector is the camera's frame consumer, so frames go straight to the processor
        // below; 640x480 is only a requested preview size.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();


        // Detections arrive on the detector's own thread, so UI work is posted to the main thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Empty frames are ignored; any frame with at least one code starts a search.
                if(barcodes.size() != 0)
                {

                    // Posting through a view runs the block on the UI thread, where the text box,
                    // the preview and the click may be touched.
                    editTextSearch.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Takes the first entry of the sparse array; when several codes are in
                            // view, which one comes first is up to the detector.
                            String barcodeStr = barcodes.valueAt(0).displayValue;
                            editTextSearch.setText(barcodeStr);
                            cameraView.setVisibility(SurfaceView.INVISIBLE);
                            // Goes through the search button's click handler, which reads this
                            // text, hides the preview and starts SearchDB.
                            findViewById(R.id.buttonSearch).performClick();// simulate search button
                        }
                    });
                }
            }
        });

        cameraView = findViewById(R.id.camera_view);
        // The camera view starts hidden, so no surface exists and the camera does not run until
        // Scan is pressed.
        cameraView.setVisibility(View.INVISIBLE);
        // Ties the camera's life to the preview surface: start when it is created, stop when it is
        // destroyed.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                try
                {
                    // The camera can only start with the permission granted; otherwise a request
                    // is made and onRequestPermissionsResult starts it on approval.
                    if(ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        cameraSource.start(cameraView.getHolder());
                    } else
                    {
                        // Request code 0 is the only camera request this class makes, so the
                        // result handler does not check the code.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                    }
                } catch(IOException ie)
                {
                    Log.e("CAMERA SOURCE", ie.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // Runs whenever the preview is hidden again, after a search or after a barcode
                // hit.
                cameraSource.stop();
            }
        });
    }

    /**
     * Opens a jTDS connection to SQL Server. On any failure it returns null after logging the
     * error, so callers must check for null.
     */
    private Connection openConnection(String user, String password, String database, String serverip)
    {
        // Lifts the thread policy on the calling thread so network access there is not flagged;
        // here the caller is the task's worker thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Connection con = null;
        String url = null;
        try
        {
            // Loads the jTDS driver class by name so DriverManager can resolve the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            url = "jdbc:jtds:sqlserver://" + serverip + "/" + database + ";user=" + user + ";password=" + password + ";";
            con = DriverManager.getConnection(url);
        } catch(SQLException se)
        {
            Log.e("error here 1: ", se.getMessage());
        } catch(Exception e)
        {
            Log.e("error here 2: ", e.getMessage());
        }
        return con;
    }

    /**
     * Raw AsyncTask. doInBackground runs the queries and writes textOutput, imgBitmap and
     * stampsList, and onPostExecute reads these fields on the UI thread after the work ends.
     */
    public class SearchDB extends AsyncTask
    {
        /**
         * Text report shown in the log view; it holds an error message instead when a step fails.
         */
        private String textOutput = "";
        /**
         * Sketch for the found order. It stays null when there is no record, no linked document or
         * the download fails, and then the image area is hidden.
         */
        private Bitmap imgBitmap = null;
        /**
         * Holds either zero or four bitmaps, since getStamps adds all four columns of a found row
         * or nothing; a single entry may be null when its image does not decode.
         */
        private List<Bitmap> stampsList = new ArrayList<Bitmap>();

        @Override
        protected void onPostExecute(Object o)
        {
            // The text is shown even when no sketch was found.
            textLog.setText(textOutput);

            // A missing sketch also hides the stamps, even if stamp images were loaded.
            if(imgBitmap == null) setView(View.INVISIBLE);// no result or no sketch
            else // show sketch and stamps
            {
                setView(View.VISIBLE);

                imgSketch.setImageBitmap(imgBitmap);
                photoView.update();

                // A non-empty list has exactly four entries, matching the four stamp views by
                // index.
                if(stampsList.size() > 0)
                {
                    imgStamp1.setImageBitmap(stampsList.get(0));
                    imgStamp2.setImageBitmap(stampsList.get(1));
                    imgStamp3.setImageBitmap(stampsList.get(2));
                    imgStamp4.setImageBitmap(stampsList.get(3));
                } else
                {
                    // Clears old images so stamps from an earlier search do not remain beside a
                    // new sketch.
                    imgStamp1.setImageBitmap(null);
                    imgStamp2.setImageBitmap(null);
                    imgStamp3.setImageBitmap(null);
                    imgStamp4.setImageBitmap(null);
                }
            }

            super.onPostExecute(o);
        }

        @Override
        protected String doInBackground(Object[] params)
        {
            // The single parameter is the typed or scanned text; it may be a batch number or a
            // production order id.
            String sValue = params[0].toString();
            try
            {
                String query = "";
                ResultSet rs;
                // The connection is kept in the activity field so the catch block below can close
                // it.
                conn = openConnection("DB_USER", "DB_PASSWORD", "AX40SP1_PRO", "sqlserver.example");

                // A null connection means openConnection failed and already logged why.
                if(conn != null)
                {
                    // find production order by batch number
                    query =
                            "select top 1 ProdId " +
                                    "FROM InventBatch " +
                                    "where ProdId != '' " +
                                    "and DataAreaId = 'v01' " +
                                    "and InventBatchId = ?";
                    // The first lookup treats the input as a batch number and maps it to its
                    // production order.
                    PreparedStatement batchStmt = conn.prepareStatement(query);
                    batchStmt.setString(1, sValue);
                    rs = batchStmt.executeQuery();
                    if(rs.next())
                    {
                        // Only replaced on a match; otherwise the input itself is used as the
                        // production order id in the next query.
                        sValue = rs.getString("ProdId");
                    }



                    // Loads one order row with left joins, so order fields still arrive when the
                    // sales line, item, design or document rows are missing; those columns are
                    // then null.
                    query =
                            "select top 1 p.ItemId, p.ProdId, p.SalesId, p.CustAccount, p.act_GoldcontentId, p.QtySched, p.ACT_OrderDate, p.dlvDate, p.ACT_ProdRemarks , p.ProdPoolId, p.RecId as PoRecId," +
                                    " st.ACT_SpecOrderType, st.CustGroup " +
                                    " , sl.RecId as slRecId, sl.InventTransId, sl.SalesQty, sl.act_measureId, m.ACT_SizeInMM, sl.PurchorderFormNum" +
                                    ", sl.ACT_PrimarySize, sl.ACT_SecondarySize " +
                                    ", i.ACT_DesignNo " +
                                    ", dr.RefRecid " +
                                    ", dr.TypeId " +
                                    ", dr.Recid as DocuRefRecId " +
                                    "from ProdTable p " +
                                    "left join InventTable i on i.ItemId = p.ItemId and i.DataAreaId = 'v01' " +
                                    "left join SalesLine sl on sl.InventTransId = p.InventRefTransId and sl.DataAreaId = p.DataAreaId " +
                                    "left join SalesTable st on st.SalesId = sl.SalesId and st.DataAreaId = sl.DataAreaId " +
                                    "left join Act_DesignNoTable d on d.ACT_DesignNo = i.ACT_DesignNo and d.DataAreaId = i.DataAreaId " +
                                    "left join DocuRef dr on dr.RefRecid = d.Recid and dr.RefTableId = 30198 and dr.RefCompanyId = 'v01' " +
                                    "left join ACT_MeasureTable m on m.ACT_MeasureId = sl.act_measureId " +
                                    "where p.DataAreaId = '302' and p.ProdId = ?";

                    PreparedStatement stmt = conn.prepareStatement(query);
                    stmt.setString(1, sValue);
                    rs = stmt.executeQuery();

                    // Only the first row is read; further rows from the joins are ignored.
                    if(rs.next())
                    {
                        // displayResultSet reads the current row, so this must run after rs.next()
                        // has returned true.
                        textOutput = displayResultSet(rs);

                        String slTransId = rs.getString("InventTransId");
                        // getLong returns 0 for a null RecId, so an order with no sales line gives
                        // "0" to every lookup keyed on slRecId.
                        String slRecId = String.valueOf(rs.getLong("slRecId"));

                        // RP- items take the sketch from the referenced item or the production order
                        if(rs.getString("ItemId").startsWith("RP-"))
                        {
                            // Passes the sales-line id and the order's own RecId;
                            // getRefItemIdSketch uses one of them depending on the repair record.
                            imgBitmap = getRefItemIdSketch(conn, slRecId, rs.getString("PoRecId"));
                        } else
                        {
                            String tStr = rs.getString("DocuRefRecId");
                            if(tStr != null && tStr.length() > 0)
                                imgBitmap = getBitmap(rs.getString("DocuRefRecId"));
                        }

                        // Appends the warehouse and customer-location line. It is built from the
                        // same order row before the row's later columns are read.
                        textOutput += getSaleOtherInfo(conn, rs.getString("SalesId"),
                                rs.getString("CustAccount"), rs.getString("ACT_SpecOrderType"),
                                rs.getString("CustGroup"));

                        // Separates the header block from the detail lines below.
                        textOutput += "\n";

                        // measure
                        String size = rs.getString("act_measureId");
                        // The measure line is skipped when it is empty or "UNDEFINED"; e.g.
                        // measure M7 and size 16.5 print "- M7 (16.50mm)".
                        if(size != null && size.length() > 0 && !size.equals("UNDEFINED"))
                            textOutput += String.format("\n- %s (%.2fmm)",
                                    rs.getString("act_measureId"), rs.getFloat("ACT_SizeInMM"));
                        // W x H
                        size = rs.getString("ACT_PrimarySize");
                        // The secondary size is printed as is, so a null shows as the word "null"
                        // after the primary size.
                        if(size != null && size.length() > 0)
                            textOutput += String.format("\n- %s %s",
                                    size, rs.getString("ACT_SecondarySize"));

                        // Each helper returns an empty string or lines that start with a newline,
                        // so the sections stack in this call order.
                        textOutput += getStoneSetting(conn, slRecId);

                        textOutput += getStoneInfo(conn, slTransId);

                        textOutput += getHandMake(conn, slRecId);

                        // Loaded here but shown only if imgBitmap is not null.
                        stampsList = getStamps(conn, slTransId);

                        textOutput += getFinishingProcess(conn, slRecId);
                        textOutput += getSemiHandMake(conn, slRecId);
                        textOutput += getOtherRequirements(conn, slRecId);
                        textOutput += getRetRepair(conn, slRecId);
                        textOutput += getRepairInstruction(conn, slRecId);
                        textOutput += getRepairOther(conn, slRecId);
                        textOutput += getGoldPlatingInfo(conn, slRecId);
                    } else
                    {
                        // Also reached when the batch lookup found nothing and the raw input was
                        // not an order id either.
                        textOutput = "no record found for " + sValue;
                    }
                    // Closed on the success path; the catch block handles the failure path.
                    conn.close();
                } else
                {
                    // The same text is shown whatever made openConnection return null.
                    textOutput = "cannot connect to the database";
                }
            } catch(Exception e)
            {
                // Any exception from any helper replaces all text gathered so far with its
                // message; a bitmap already loaded is still shown.
                textOutput = e.getMessage();
                try
                {
                    // The close error is ignored because the original failure message is the one
                    // shown.
                    if(conn != null) conn.close();
                } catch(SQLException se)
                {
                }
            }
            return textOutput;
        }

        /**
         * Reads the four stamp images linked to one sales line and decodes them in slot order.
         */
        private List<Bitmap> getStamps(Connection _conn, String _slTransId) throws SQLException
        {
            List<Bitmap> stampList = new ArrayList<Bitmap>();

            // SQL SUBSTRING is 1-based, so starting at 8 drops the first seven bytes of each
            // stored image before decoding.
            String query =
                    "select " +
                            "subString(st.Image, 8, DataLength(st.Image)) as stamp1, " +
                            "subString(st2.Image, 8, DataLength(st2.Image)) as stamp2, " +
                            "subString(st3.Image, 8, DataLength(st3.Image)) as stamp3, " +
                            "subString(st4.Image, 8, DataLength(st4.Image)) as stamp4 " +
                            "from SalesLineAddon sl " +
                            "left join StampTable st on st.StampId = sl.Stamp1 " +
                            "left join StampTable st2 on st2.StampId = sl.Stamp2 " +
                            "left join StampTable st3 on st3.StampId = sl.Stamp3 " +
                            "left join StampTable st4 on st4.StampId = sl.Stamp4 " +
                            "where sl.InventTransId = '" + _slTransId + "'";
            Statement stmt = _conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            // With no sales-line addon row the list stays empty, and onPostExecute then clears the
            // stamp views.
            if(rs.next())
            {
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp1")));
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp2")));
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp3")));
                stampList.add(BitmapFactory.decodeStream(rs.getBinaryStream("stamp4")));
            }
            return stampList;
        }

        /**
         * Finds the sketch for an item whose id starts with RP-. With a referenced item id it uses
         * that item's design document; with an empty reference it downloads the order's own
         * attached file. With no repair row at all it returns null.
         */
        private Bitmap getRefItemIdSketch(Connection _conn, String _slRecId, String _poRecId) throws SQLException
        {
            Bitmap rBitmap = null;

            // The same repair lookup is done in getRetRepair, which prints the referenced id.
            String query = "SELECT ACT_RefItemId FROM ACT_RetRepair rr WHERE rr.RefRecId = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                String refItemId = rs.getString("ACT_RefItemId");
                // A length of at least 1 means the reference is non-empty; null and empty both
                // fall to the order-document branch.
                if(refItemId != null && refItemId.length() >= 1)
                {
                    // Resolves the referenced item to its design document RecId, the same link the
                    // main query uses for ordinary items.
                    query =
                            "select dr.RecId as DocuRefRecId " +
                                    "from InventTable i " +
                                    "join Act_DesignNoTable d on d.ACT_DesignNo = i.ACT_DesignNo and d.DataAreaId = i.DataAreaId " +
                                    "join DocuRef dr on dr.RefRecid = d.RecId and dr.RefTableId = 30198 and dr.RefCompanyId = 'v01'" +
                                    "where i.ItemId = '" + refItemId + "' and i.DataAreaId = 'v01'";
                    rs = _conn.createStatement().executeQuery(query);
                    if(rs.next())
                    {
                        rBitmap = MainActivity.this.getBitmap(rs.getString("DocuRefRecId"));
                    }
                } else
                {
                    // use the spec of order
                    query =
                            "select dv.FileName + '.' + dv.FileType as fname " +
                                    "from DocuRef dr " +
                                    "join DocuValue dv on dv.RecId = dr.ValueRecId " +
                                    "join DocuType dt on dt.TypeId = dr.TypeId " +
                                    "where dr.RefRecId = '" + _poRecId + "' " +
                                    "and dr.RefTableId = '262' " +
                                    "and dr.RefCompanyId = '302'";
                    // Builds the file name from the document value's name and type, e.g. name A12
                    // and type jpg give A12.jpg.
                    rs = _conn.createStatement().executeQuery(query);
                    if(rs.next())
                    {
                        String root = "http://images.example/websketch/prod/";
                        String imgFilename = rs.getString("fname");

                        // A missing or empty name leaves the result null instead of fetching the
                        // folder itself.
                        if(imgFilename != null && imgFilename.length() > 0)
                        {
                            String fullname = root + imgFilename;
                            try
                            {
                                // A failed download is swallowed, so the caller just gets no
                                // sketch.
                                rBitmap = BitmapFactory.decodeStream((InputStream) new URL(fullname).getContent());
                            } catch(IOException e)
                            {
                            }
                        }
                    }
                }
            }

            return rBitmap;
        }

        /**
         * Returns one "- instruction" line from the handmade table for the sales line, or an empty
         * string. The single-table helpers below follow this same pattern.
         */
        private String getHandMake(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_HandMade r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                // Only null is skipped; an empty instruction still adds a bare "- " line.
                if(rs.getString("ACT_INSTRUCTION") != null)
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
            }

            return rStr;
        }

        /**
         * Gold-plating details print in a fixed order, instruction first, then the stamp and the
         * laser stamp, and each only when non-empty.
         */
        private String getGoldPlatingInfo(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query =
                    "SELECT gp.act_stamp, gp.act_laserstamp, gp.ACT_Instruction " +
                            "FROM salesline sl " +
                            "join act_goldplating gp on gp.refrecid = sl.recid " +
                            "WHERE sl.recid = '" + _slRecId + "'";
            Statement stmt = _conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            // Only the first matching plating row is used.
            if(rs.next())
            {
                if(rs.getString("ACT_Instruction") != null && rs.getString("ACT_Instruction").length() > 0)
                    rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
                if(rs.getString("act_stamp") != null && rs.getString("act_stamp").length() > 0)
                    rStr += String.format("\n- %s", rs.getString("act_stamp"));
                if(rs.getString("act_laserstamp") != null && rs.getString("act_laserstamp").length() > 0)
                    rStr += String.format("\n- %s", rs.getString("act_laserstamp"));
            }
            return rStr;
        }

        /**
         * Same pattern as getHandMake against the other-requirements table.
         */
        private String getOtherRequirements(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_OtherRequirements r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                if(rs.getString("ACT_INSTRUCTION") != null)
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
            }

            return rStr;
        }

        /**
         * Same pattern against the repair-instruction table.
         */
        private String getRepairInstruction(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_RepairInstruction r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                if(rs.getString("ACT_INSTRUCTION") != null)
                    rStr += String.format("\n- %s", rs.getString("ACT_INSTRUCTION"));
            }

            return rStr;
        }

        /**
         * Prints the referenced item id of a return or repair line, if one is set.
         */
        private String getRetRepair(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";

            String query = "SELECT ACT_RefItemId FROM ACT_RetRepair rr WHERE rr.RefRecId = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                String refItemId = rs.getString("ACT_RefItemId");
                if(refItemId != null && refItemId.length() > 0)
                {
                    rStr += String.format("\n- EX ref ItemId: %s", refItemId);
                }
            }
            return rStr;
        }

        /**
         * Same pattern against the repair-other table, reading the column once into a local.
         */
        private String getRepairOther(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_RepairOther r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                String s = rs.getString("ACT_INSTRUCTION");
                if(s != null)
                    rStr += String.format("\n- %s", s);
            }

            return rStr;
        }

        /**
         * Builds the shipping-location line. The warehouse comes from the sales order's extra
         * info, and the customer location from the label table first and the customer record
         * second. For example, with no warehouse, a label location A1 and an unlisted group, the
         * result is a newline, then "出貨倉:NJCOOT02 客指定:A1".
         */
        private String getSaleOtherInfo(Connection _conn, String _salesId, String _custAccount, String _sOrderType, String _CustGroup) throws SQLException
        {
            String rStr = "";

            String warehouseLoc = "";
            String customerLoc = "";

            // Keyed by sales id, so every line of a sales order shares the same warehouse.
            String query = "select r.ACT_ExWareHouse from ACT_SalesNJOtherInfo r where r.salesId = '" + _salesId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);

            // Without a row the warehouse stays empty, which leads to the default warehouse below.
            if(rs.next())
                warehouseLoc = rs.getString("ACT_ExWareHouse");


            // find from PMC_Label
            query = "select top 1 Location from PMC_Label where pmc_Label.Customer = '" + _custAccount + "' and pmc_Label.SpOrderType = '" + _sOrderType + "'";
            rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
                customerLoc = rs.getString("Location");

            // find from CustTable
            if(customerLoc.length() <= 0)
            {
                // Fallback used only when the label table gave no location for this customer and
                // order type.
                query = "select top 1 ACT_ExWMSLocaiton from CustTable where AccountNum = '" + _custAccount + "'";
                rs = _conn.createStatement().executeQuery(query);
                if(rs.next())
                    customerLoc = rs.getString("ACT_ExWMSLocaiton");
            }


            // The leading newline is added only when there is a location to show; the default
            // warehouse on its own gets no newline.
            if(warehouseLoc.length() > 0 || customerLoc.length() > 0)
                rStr += "\n";

            // if location is blank, display default NJCOOT02 (except some customer groups and accounts)
            if(warehouseLoc.length() > 0)
                rStr += String.format("出貨倉:%s ", warehouseLoc);
            else if(!("140".equals(_CustGroup) || "145".equals(_CustGroup) || _custAccount.equals("1000399") || _custAccount.equals("1000028")))
                rStr += String.format("出貨倉:NJCOOT02 ");


            // Printed on the same line as the warehouse part, after its trailing space.
            if(customerLoc.length() > 0) rStr += String.format("客指定:%s", customerLoc);

            return rStr;
        }

        /**
         * Unlike the other helpers, this one keys on the sales line's InventTransId and joins back
         * to SalesLine to reach the stone table.
         */
        private String getStoneInfo(Connection _conn, String _slTransId) throws SQLException
        {
            String rStr = "";
            String query =
                    "select s.act_instruction " +
                            "from SalesLine sl " +
                            "join ACT_StoneInformation s on s.RefRecId = sl.recid " +
                            "where sl.InventTransId = '" + _slTransId + "'";
            Statement stmt = _conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            if(rs.next())
            {
                if(rs.getString("act_instruction") != null)
                    rStr += String.format("\n- %s", rs.getString("act_instruction"));
            }
            return rStr;
        }

        /**
         * Same pattern as getHandMake against the finishing-processes table.
         */
        private String getFinishingProcess(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_FinishingProcesses r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                if(rs.getString("ACT_Instruction") != null)
                    rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
            }
            return rStr;
        }

        /**
         * Same pattern against the stone-setting table; its result comes first among the detail
         * sections.
         */
        private String getStoneSetting(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_SalesLineSTSetting r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                if(rs.getString("ACT_Instruction") != null)
                    rStr += String.format("\n- %s", rs.getString("ACT_Instruction"));
            }
            return rStr;
        }

        /**
         * Same pattern against the semi-handmade table.
         */
        private String getSemiHandMake(Connection _conn, String _slRecId) throws SQLException
        {
            String rStr = "";
            String query = "select r.ACT_INSTRUCTION from ACT_SemiHandMake r where r.refrecid = '" + _slRecId + "'";
            ResultSet rs = _conn.createStatement().executeQuery(query);
            if(rs.next())
            {
                if(rs.getString("ACT_Instruction") != null)
                    rStr = rStr + String.format("\n- %s", rs.getString("ACT_Instruction"));
            }
            return rStr;
        }
    }

    /**
     * Formats the three header lines of the report from the current row of the main query; the
     * caller must already have moved the cursor onto a row.
     */
    public String displayResultSet(ResultSet _rs) throws SQLException, IOException
    {
        String rStr = "";
        if(_rs != null)
        {
            // Column lookup by name is case-insensitive in JDBC, so "ItemID" reads the ItemId
            // column.
            rStr += String.format("%s / %s / %s", _rs.getString("ProdId"), _rs.getString("ItemID"), _rs.getString("act_GoldcontentId"));
            rStr += String.format("\n%s/%s / %s", _rs.getString("ProdPoolId"), _rs.getString("CustAccount"), _rs.getString("PurchorderFormNum"));
            // Uses the same argument twice through %1$ and %2$. The year is four digits, the month
            // two digits, and the day has no leading zero. A null date prints as "null".
            rStr += String.format("\n%1$tY.%1$tm.%1$te開 / %2$tY.%2$tm.%2$te交", _rs.getDate("ACT_OrderDate"), _rs.getDate("dlvDate"));
            // Shows the scheduled quantity with the sales quantity in brackets, e.g. 12 and 12.5
            // give " / 12.00(12.50)".
            rStr += String.format(" / %.2f(%.2f)", _rs.getFloat("QtySched"), _rs.getFloat("SalesQty"));

            // Remarks are added as a "- " line only when present.
            String s = _rs.getString("ACT_ProdRemarks");
            if(s != null && s.length() > 0)
                rStr += String.format("\n- %s", s);
        }
        return rStr;
    }

    /**
     * Maps a document RecId to a path on the sketch image host and downloads it. It returns null
     * when the download fails.
     */
    public Bitmap getBitmap(String _imgRecId)
    {
        String root = "http://images.example";
        // The id needs at least ten characters: the first five name the folder, the next two the
        // subfolder and the next three the file, e.g. 1234567890 gives
        // /websketch/12345/67/890.jpg.
        String path = "/websketch/" + _imgRecId.substring(0, 5) + "/" + _imgRecId.substring(5, 7);
        String fName = "/" + _imgRecId.substring(7, 10) + ".jpg";
        String fullname = root + path + fName;
        Bitmap bm = null;
        try
        {
            // Blocking network read; it is called from SearchDB's background thread.
            bm = BitmapFactory.decodeStream((InputStream) new URL(fullname).getContent());
        } catch(IOException e)
        {
        }
        // A decode failure also yields null, and onPostExecute then hides the image area.
        return bm;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handles the two app menu entries and passes any other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId())
        {
            case R.id.action_updateProgram:
                // Passes the package address first and the version-code address second, in a
                // single String array.
                CheckUpdates checkUpdates = new CheckUpdates(this);
                checkUpdates.execute(new String[]{"http://www.company.example/anapp/productionorderinquiry/poinquiry.apk",
                        "http://www.company.example/anapp/productionorderinquiry/versioncode"});
                break;
            case R.id.action_about:
                about();
                break;
            default:
                // Unhandled items report whatever the superclass returns, not true.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Completes the camera start that surfaceCreated could not do while the permission was
     * missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denial or a cancelled dialog (empty results) leaves the preview blank with no further
        // request.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                // The surface already exists because this request came from surfaceCreated, so its
                // holder can be reused directly.
                cameraSource.start(cameraView.getHolder());
            } catch(IOException ie)
            {
                Log.e("CAMERA SOURCE", ie.getMessage());
            }
        }
    }

    private void about()
    {
        String msg = String.format("Version %1$s.%2$d\n\n" +
                        "Copyright (c) 2017 Example Corp. All rights reserved.",
                "1.7.0",
                14);

        new AlertDialog.Builder(this)
                .setTitle(getTitle())
                .setMessage(msg)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }


    /**
     * Shows or hides the sketch and all four stamps together; the camera preview is toggled
     * separately.
     */
    public void setView(int _viewMode)
    {
        imgSketch.setVisibility(_viewMode);
        imgStamp1.setVisibility(_viewMode);
        imgStamp2.setVisibility(_viewMode);
        imgStamp3.setVisibility(_viewMode);
        imgStamp4.setVisibility(_viewMode);
    }

    /**
     * Built in onCreate and started and stopped by the preview surface callbacks and the
     * permission result.
     */
    CameraSource  cameraSource;
    /**
     * Assigned late in onCreate; the click handlers read it only when tapped, after onCreate has
     * finished.
     */
    SurfaceView   cameraView;
}
