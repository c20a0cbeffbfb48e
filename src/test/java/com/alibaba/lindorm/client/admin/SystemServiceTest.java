package com.alibaba.lindorm.client.admin;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LindormTableInfo;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The system service against the one server of the stand-in (job A17).
 */
public class SystemServiceTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static SystemService     system;
    /**
     * Kept open for the class so that tests can write rows into sys_t; it is closed in tearDown.
     */
    private static WideColumnService wideColumn;

    @BeforeClass
    public static void setUp() throws Exception {
        system = LindormServiceProvider.SystemServiceProvider.create(standIn.config());
        wideColumn = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor table = new LindormTableDescriptor("sys_t");
        table.addFamily(new ColumnFamilyDescriptor("f"));
        wideColumn.createTable(table);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        wideColumn.close();
        system.close();
    }

    @Test
    public void groups() throws Exception {
        system.addGroup("g1");
        assertTrue(system.isGroupExists("g1"));
        // The list holds the built-in group default and the new g1, in that order.
        assertEquals(Arrays.asList("default", "g1"), system.listGroups());
        // Having a table in g1 is what makes removeGroup fail below.
        system.moveTable("default", "sys_t", "g1");
        assertEquals("g1", system.getGroupNameOfTable("default", "sys_t"));
        // A group lists its tables as namespace.table.
        assertEquals(Collections.singletonList("default.sys_t"), system.listTablesOfGroup("g1"));
        // The default group of the default zone lists its one server as host:port.
        assertEquals(Collections.singletonList("127.0.0.1:" + standIn.port()),
            system.listServersOfGroup("default", "default"));
        try {
            system.removeGroup("g1");
            fail("a group with a table was removed");
        } catch (LindormException expected) {
        }

        // Moving the table back empties g1, after which removal succeeds.
        system.moveTable("default", "sys_t", "default");
        system.removeGroup("g1");
        assertFalse(system.isGroupExists("g1"));
    }

    @Test
    public void zonesServersAndMasters() throws Exception {
        LDServerAddress self = new LDServerAddress("127.0.0.1", standIn.port());
        assertEquals(Collections.singletonList("default"), system.listZones());
        assertEquals(self, system.getActiveGlobalMaster());
        // With a single server there is no backup global master. That server is the active global
        // master, the only local master and the only LD server.
        assertTrue(system.getBackUpGlobalMaster().isEmpty());
        assertEquals(Collections.singletonList(self), system.getActiveLocalMasters());
        assertEquals(Collections.singletonList(self), system.getActiveLDServers("default"));
        assertEquals("file:///", system.getZoneFSConfiguration("default").get("fs.defaultFS"));
    }

    @Test
    public void tableInfoAndRowEstimates() throws Exception {
        for (String row : new String[] { "r1", "r2", "r3" }) {
            // Each row has a two-byte row key, family f, qualifier q and value v.
            wideColumn.put("sys_t", new WPut(Bytes.toBytes(row)).add(Bytes.toBytes("f"), Bytes.toBytes("q"),
                Bytes.toBytes("v")));
        }
        LindormTableInfo info = system.getLindormTableInfo(new LindormTableInfoOptions("default", "sys_t"));
        assertEquals(1, info.getRegionCount());
        assertEquals(3, info.getRowCount());
        // Worked out, 3 × (2 + 1 + 1 + 8 + 1) = 39. The 2, 1, 1 and final 1 match the lengths of
        // the row key, family, qualifier and value, and the expected size counts 8 more bytes per
        // row.
        assertEquals(3 * (2 + 1 + 1 + 8 + 1), info.getSize());
        // The row estimate names the table as namespace.table and then the zone.
        assertEquals(3, system.estimateRowCount("default.sys_t", "default"));
        List<LDRegionLocation> regions = system.getZoneTableRegionLocations("default", "default", "sys_t");
        // With a single region, that region's estimate holds all three rows; the region is named
        // by its encoded name.
        assertEquals(3, system.estimateRegionRowCount("default", regions.get(0).getRegionInfo().getEncodedName()));
        try {
            // An unknown table must raise the specific TableNotFoundException, not just any
            // LindormException.
            system.getLindormTableInfo(new LindormTableInfoOptions("default", "no_such_table"));
            fail("a missing table had info");
        } catch (TableNotFoundException expected) {
        }
    }

    @Test
    public void splitNamesTheTableAndBadCommandsAreRefused() throws Exception {
        String region = system.getZoneTableRegionLocations("default", "default", "sys_t").get(0).getRegionInfo()
            .getEncodedName();
        // The split is addressed by namespace and table name with split row r2, and it must not
        // throw.
        system.split("default", "sys_t", "r2");
        try {
            system.moveRegionLocation("default", Bytes.toBytes(region), new LDServerAddress("10.0.0.1", 1));
            fail("a region moved to a server the stand-in doesn't have");
        } catch (LindormException expected) {
        }
        try {
            // Family nope does not exist on sys_t, so the bulk load must be refused.
            system.bulkLoadLdFiles("default", "default", "sys_t", Bytes.EMPTY_BYTE_ARRAY,
                Collections.singletonList(new Pair<byte[], String>(Bytes.toBytes("nope"), "/bulk/nope/file1")));
            fail("a bulk load into a missing family was taken");
        } catch (LindormException expected) {
        }
    }

    @Test
    public void externalSearchClusters() throws Exception {
        system.registerSolrCluster("solr1", "zk1:2181/solr");
        try {
            // Registering the same source name a second time must fail.
            system.registerSolrCluster("solr1", "zk1:2181/solr");
            fail("a source was registered twice");
        } catch (LindormException expected) {
        }
        system.unregisterSolrCluster(false, "solr1");
        system.registerESCluster("es1", "http://es:9200", "user", "pw");
        // The ES unregister call takes no name. After one success, a second call has nothing to
        // remove and must fail.
        system.unregisterESCluster(false);
        try {
            system.unregisterESCluster(false);
            fail("an ES cluster was unregistered twice");
        } catch (LindormException expected) {
        }
    }
}
