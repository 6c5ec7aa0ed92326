/*
 * Runs searches in MainActivity against the SQL and web hosts that Hosts starts. After each search
 * it checks the text log, the sketch and stamp images, and the search field. The first setUp of a
 * run inserts one data set that all tests share. search clears the log, enters the number, clicks
 * Search and waits until the log has text, so every search must write to the log, even when
 * nothing is found. Each served picture has its own width, so image widths show which picture was
 * loaded.
 */
package com.elraria.panhui.productionorderinquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * Static so the rows go in once per JVM, matching the in-memory database that outlives each
     * test instance; inserting again would duplicate them.
     */
    private static boolean loaded;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Hosts.start();
        // Hosts.start runs before this check so every test still ensures the servers are up; after
        // the first call it returns at once.
        if(loaded) return;
        loaded = true;
        // RING-1: sketch through its design; PO-2001 repairs it; PO-2002 repairs with the order's own file
        Hosts.insert("SalesTable", "SalesId,ACT_SpecOrderType,CustGroup,DataAreaId", "SO-1", "N", "100", "302");
        Hosts.insert("ProdTable", "ProdId,ItemId,SalesId,CustAccount,act_GoldcontentId,QtySched,ACT_OrderDate,dlvDate,"
                        + "ACT_ProdRemarks,ProdPoolId,InventRefTransId,DataAreaId,RecId", "PO-1001", "RING-1", "SO-1",
                "1000100", "18K", 2, Timestamp.valueOf("2017-03-05 00:00:00"), Timestamp.valueOf("2017-03-20 00:00:00"),
                "rush", "P1", "LOT-1", "302", 5637000001L);
        Hosts.insert("SalesLine", "SalesId,InventTransId,SalesQty,act_measureId,PurchorderFormNum,ACT_PrimarySize,"
                + "ACT_SecondarySize,DataAreaId,RecId", "SO-1", "LOT-1", 3, "M7", "PF-9", "10", "12", "302", 5637100001L);
        Hosts.insert("InventBatch", "InventBatchId,ProdId,DataAreaId", "B-55", "PO-1001", "v01");
        Hosts.insert("InventTable", "ItemId,ACT_DesignNo,DataAreaId", "RING-1", "D-1", "v01");
        Hosts.insert("Act_DesignNoTable", "ACT_DesignNo,DataAreaId,RecId", "D-1", "v01", 77);
        Hosts.insert("DocuRef", "RefRecId,RefTableId,RefCompanyId,RecId", 77, 30198, "v01", 5637144576L);
        // The path repeats the digits of the DocuRef RecId above, 5637144576 as 56371/44/576; its
        // 40-pixel width tells this sketch apart from the order file's 50-pixel one.
        Hosts.serve("websketch/56371/44/576.jpg", Hosts.picture(40, 30, 0));
        Hosts.insert("ACT_MeasureTable", "ACT_MeasureId,ACT_SizeInMM", "M7", 17.5);
        Hosts.insert("ACT_HandMade", "RefRecId,ACT_Instruction", 5637100001L, "polish by hand");
        // ACT_Stamp is left empty and only the laser stamp is set, so the order text is expected
        // to end with "- laser 18K".
        Hosts.insert("ACT_GoldPlating", "RefRecId,ACT_Stamp,ACT_LaserStamp", 5637100001L, "", "laser 18K");
        Hosts.insert("SalesLineAddon", "InventTransId,Stamp1,Stamp2,Stamp3,Stamp4", "LOT-1", "S1", "S2", "S3", "S4");
        // Stamps S1 to S4 are 11 to 14 pixels wide, each behind 7 leading bytes, so the widths
        // asserted later show that each stamp was decoded past that prefix and put in its own
        // view.
        for(int i = 1; i <= 4; i++) Hosts.insert("StampTable", "StampId,Image", "S" + i, Hosts.picture(10 + i, 9, 7));
        Hosts.insert("PMC_Label", "Customer,SpOrderType,Location", "1000100", "N", "SHELF-A");

        // PO-2001 refers back to RING-1 and so gets the 40-wide sketch; PO-2002 has an empty
        // reference and must use the order's own file spec.jpg, 50 wide.
        order("PO-2001", "RP-RING", "1000100", "100", 5637100002L);
        Hosts.insert("ACT_RetRepair", "RefRecId,ACT_RefItemId", 5637100002L, "RING-1");
        order("PO-2002", "RP-OLD", "1000100", "100", 5637100003L);
        Hosts.insert("ACT_RetRepair", "RefRecId,ACT_RefItemId", 5637100003L, "");
        Hosts.insert("DocuRef", "RefRecId,RefTableId,RefCompanyId,TypeId,ValueRecId", 5637100003L, 262, "302", "File", 9);
        Hosts.insert("DocuValue", "FileName,FileType,RecId", "spec", "jpg", 9);
        Hosts.insert("DocuType", "TypeId", "File");
        Hosts.serve("websketch/prod/spec.jpg", Hosts.picture(50, 20, 0));

        // PO-3001 alone has a warehouse row and a customer location, so the warehouse test expects
        // both for it and no warehouse line for PO-3002 or PO-3003.
        order("PO-3001", "RING-2", "1000200", "140", 5637100004L);
        Hosts.insert("ACT_SalesNJOtherInfo", "SalesId,ACT_ExWareHouse", "SO-5637100004", "WH-9");
        Hosts.insert("CustTable", "AccountNum,ACT_ExWMSLocaiton", "1000200", "CT-LOC");
        order("PO-3002", "RING-3", "1000300", "145", 5637100005L);
        order("PO-3003", "RING-4", "1000399", "100", 5637100006L);
        // made for stock: no sales line, so the left-joined columns are null; a short item id
        Hosts.insert("ProdTable", "ProdId,ItemId,SalesId,CustAccount,InventRefTransId,DataAreaId,RecId",
                "PO-4001", "X1", "", "1000500", "", "302", 5637100007L);
    }

    /** A production order with its sales order and sales line, and no more. */
    private static void order(String prodId, String itemId, String account, String custGroup, long lineRecId) throws Exception
    {
        // Ids come from lineRecId, e.g. 5637100004 gives SO-5637100004 and LOT-5637100004, which
        // is why the ACT_SalesNJOtherInfo row for PO-3001 names SO-5637100004.
        String salesId = "SO-" + lineRecId;
        Hosts.insert("SalesTable", "SalesId,ACT_SpecOrderType,CustGroup,DataAreaId", salesId, "N", custGroup, "302");
        Hosts.insert("ProdTable", "ProdId,ItemId,SalesId,CustAccount,InventRefTransId,DataAreaId,RecId",
                prodId, itemId, salesId, account, "LOT-" + lineRecId, "302", lineRecId);
        Hosts.insert("SalesLine", "SalesId,InventTransId,DataAreaId,RecId", salesId, "LOT-" + lineRecId, "302", lineRecId);
    }

    private String search(String text) throws Exception
    {
        // Clearing first means the wait below can only end once this search, not an earlier one,
        // has written the log.
        activity.textLog.setText("");
        activity.editTextSearch.setText(text);
        activity.buttonSearch.performClick();
        Hosts.await(() -> activity.textLog.length() > 0);
        return activity.textLog.getText().toString();
    }

    private static int width(ImageView view)
    {
        assertEquals(View.VISIBLE, view.getVisibility());
        // The test fails here if the view is hidden or holds no bitmap drawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void searchByOrderShowsDetailsSketchAndStamps() throws Exception
    {
        String text = search("PO-1001");
        // The expected date line keeps the start day without a leading zero ("2017.03.5開") and the
        // delivery day with two digits; "2.00(3.00)" pairs QtySched 2 with SalesQty 3.
        assertTrue(text, text.startsWith("PO-1001 / RING-1 / 18K\nP1/1000100 / PF-9\n2017.03.5開 / 2017.03.20交 / 2.00(3.00)\n- rush"));
        assertTrue(text, text.contains("\n- M7 (17.50mm)\n- 10 12\n- polish by hand"));
        assertTrue(text, text.endsWith("\n- laser 18K"));
        assertEquals(40, width(activity.imgSketch));
        assertEquals(11, width(activity.imgStamp1));
        assertEquals(12, width(activity.imgStamp2));
        assertEquals(13, width(activity.imgStamp3));
        assertEquals(14, width(activity.imgStamp4));
        // After a search the field is emptied and the searched number is kept as its hint.
        assertEquals("", activity.editTextSearch.getText().toString());
        assertEquals("PO-1001", activity.editTextSearch.getHint());
    }

    @Test
    public void enterSearchesByBatchNumber() throws Exception
    {
        activity.textLog.setText("");
        activity.editTextSearch.setText("B-55");
        // Both the down and up Enter events are sent, so the search starts whichever of the two
        // the field's listener reacts to.
        activity.editTextSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.editTextSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Hosts.await(() -> activity.textLog.length() > 0);
        assertTrue(activity.textLog.getText().toString(), activity.textLog.getText().toString().startsWith("PO-1001 / RING-1"));
        assertEquals("B-55", activity.editTextSearch.getHint());
    }

    @Test
    public void repairItemTakesSketchFromReferencedItemElseFromOrderFile() throws Exception
    {
        String text = search("PO-2001");
        assertTrue(text, text.contains("\n- EX ref ItemId: RING-1"));
        assertEquals(40, width(activity.imgSketch));
        search("PO-2002");
        assertEquals(50, width(activity.imgSketch));
    }

    @Test
    public void unknownNumberHidesSketch() throws Exception
    {
        search("PO-1001");
        // Searching a known number first makes the hidden images a result of the failed search
        // rather than of the start screen.
        assertEquals("no record found for PO-0000", search("PO-0000"));
        assertEquals(View.INVISIBLE, activity.imgSketch.getVisibility());
        assertEquals(View.INVISIBLE, activity.imgStamp1.getVisibility());
    }

    @Test
    public void warehouseAndCustomerLocation() throws Exception
    {
        // PO-1001 has no warehouse row for SO-1, so the expected text pairs NJCOOT02 with SHELF-A
        // from PMC_Label, while PO-3001 shows its own warehouse and the customer table's location.
        assertTrue(search("PO-1001").contains("\n出貨倉:NJCOOT02 客指定:SHELF-A\n"));
        assertTrue(search("PO-3001").contains("\n出貨倉:WH-9 客指定:CT-LOC\n"));
        assertFalse(search("PO-3002").contains("出貨倉"));
        assertFalse(search("PO-3003").contains("出貨倉"));
    }

    @Test
    public void orderWithoutSalesLine() throws Exception
    {
        // Only the start and the warehouse part are checked: the null left-joined columns must not
        // stop the text from being built.
        String text = search("PO-4001");
        assertTrue(text, text.startsWith("PO-4001 / X1 / ") && text.contains("出貨倉:NJCOOT02"));
    }
}
