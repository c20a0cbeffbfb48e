/*
 * Checks wide-column scans against a table filled once for the class: rows row0 to row6, each with
 * f:a, f:b and g:c written at timestamp 100, plus two newer versions of row3's f:a at 200 and 300.
 * Each assertion reads rows through the scan helper, or uses the scanner directly as an Iterable,
 * and compares text built by WideColumnCells. The expected strings list cells by family and
 * qualifier, with versions newest first.
 */
package com.alibaba.lindorm.client.widecolumn;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WScanner;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.b;
import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.cells;
import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A10: scans by row range, families and columns, versions, time range and limit, over pages.
 */
public class WideColumnScanTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static WideColumnService service;

    @BeforeClass
    public static void setUp() throws Exception {
        // The class rule has started its server before this runs, so the port in its config is
        // live.
        service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor desc = new LindormTableDescriptor("wc_scan");
        // Three versions on f let row3's f:a keep all of 100, 200 and 300.
        desc.addFamily(new ColumnFamilyDescriptor("f").setMaxVersions(3));
        desc.addFamily(new ColumnFamilyDescriptor("g"));
        service.createTable(desc);
        for (int i = 0; i < 7; i++) {
            service.put("wc_scan", new WPut(b("row" + i)).add(b("f"), b("a"), 100, b("a" + i))
                .add(b("f"), b("b"), 100, b("b" + i)).add(b("g"), b("c"), 100, b("c" + i)));
        }
        service.put("wc_scan", new WPut(b("row3")).add(b("f"), b("a"), 200, b("a3'")).add(b("f"), b("a"), 300, b("a3''")));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        service.close();
    }

    private static List<WResult> scan(WScan scan) throws Exception {
        List<WResult> results = new ArrayList<WResult>();
        // next returns null once the scan is exhausted, which ends the loop.
        WScanner scanner = service.getScanner("wc_scan", scan);
        for (WResult result = scanner.next(); result != null; result = scanner.next()) {
            results.add(result);
        }
        return results;
    }

    @Test
    public void scansRangesColumnsVersionsAndLimits() throws Exception {
        // The stop row is exclusive, so row5 is not returned.
        List<WResult> range = scan(new WScan(b("row2"), b("row5")));
        assertEquals("[row2, row3, row4]", rows(range));
        assertEquals("[f:a=a2, f:b=b2, g:c=c2]", cells(range.get(0)));

        // Only the newest version comes back by default, so f:a is a3'' at 300; f:b is left out
        // because only column a of f was asked for.
        List<WResult> columns = scan(new WScan(b("row3"), b("row4")).addColumn(b("f"), b("a")).addFamily(b("g")));
        assertEquals("[f:a=a3'', g:c=c3]", cells(columns.get(0)));

        WScan versions = new WScan(b("row3"), b("row4")).addColumn(b("f"), b("a")).setMaxVersions(2);
        assertEquals("[f:a@300=a3'', f:a@200=a3']", cells(scan(versions).get(0), true));
        WScan timeRange = new WScan(b("row3"), b("row4")).addColumn(b("f"), b("a")).setMaxVersions(3)
            .setTimeRange(100, 300);
        // The time range keeps 100 but excludes 300, leaving the versions at 200 and 100.
        assertEquals("[f:a@200=a3', f:a@100=a3]", cells(scan(timeRange).get(0), true));

        assertEquals("[row0, row1, row2]", rows(scan(new WScan().setLimit(3))));
        // two rows a page: the scanner pages on through all seven
        WScanner paged = service.getScanner("wc_scan", new WScan().setCaching(2));
        assertEquals("[row0, row1, row2, row3, row4, row5, row6]", rows(paged));
        // Seven rows at two a page need ceil(7/2) = 4 pages, so there are at least four RPCs.
        assertTrue(paged.getRpcCount() >= 4);
        // With only a start row, the scan runs from row5 to the end, one row a page; get waits up
        // to ten seconds.
        assertEquals("[row5, row6]", rows(service.scanAsync("wc_scan", new WScan(b("row5")).setCaching(1))
            .get(10, TimeUnit.SECONDS)));
    }
}
