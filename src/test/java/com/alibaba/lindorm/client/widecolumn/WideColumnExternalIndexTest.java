/*
 * Walks one external index on table wc_search through its whole life, checking the JSON text that
 * describeExternalIndex returns after each step. A table with no index describes as {}. Adding a
 * field and then a second one lists both fields in the order they were added. Alters change the
 * index type, row formatter, state and name, and build and cancel move the state to BUILDING and
 * back. Removing both fields empties the description again. All steps run in order inside one test
 * on one table, so each assertion depends on every call before it.
 */
package com.alibaba.lindorm.client.widecolumn;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A12: a wide-column table's external index: add, alter, build, cancel the build, describe and
 * remove.
 */
public class WideColumnExternalIndexTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static WideColumnService service;

    @BeforeClass
    public static void setUp() throws Exception {
        service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor desc = new LindormTableDescriptor("wc_search");
        desc.addFamily(new ColumnFamilyDescriptor("f"));
        service.createTable(desc);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        service.close();
    }

    @Test
    public void keepsAndDescribesTheIndex() throws Exception {
        // A table with no external index describes as an empty JSON object.
        assertEquals("{}", service.describeExternalIndex("wc_search"));
        // The first add names the index, its type and its row formatter along with the first
        // field.
        service.addExternalIndex("wc_search", "people", ExternalIndexType.SOLR, ExternalIndexRowFormatterType.STRING,
            new ExternalIndexField("f", "name", "name_s", ExternalIndexField.ValueType.STRING));
        // A later add passes just a field, which is appended to the field list of the existing
        // index.
        service.addExternalIndex("wc_search",
            new ExternalIndexField("f", "age", "age_i", ExternalIndexField.ValueType.INT));
        // The table is reported with a default: prefix, and the new index starts in state ACTIVE.
        assertEquals("{\"table\":\"default:wc_search\",\"targetIndexName\":\"people\",\"indexType\":\"SOLR\","
                     + "\"rowFormatterType\":\"STRING\",\"tableType\":\"WIDECOLUMN\",\"indexState\":\"ACTIVE\","
                     + "\"fields\":[{\"family\":\"f\",\"qualifier\":\"name\",\"targetFieldName\":\"name_s\","
                     + "\"type\":\"STRING\"},{\"family\":\"f\",\"qualifier\":\"age\",\"targetFieldName\":\"age_i\","
                     + "\"type\":\"INT\"}]}", service.describeExternalIndex("wc_search"));

        // Passes null for the name and sets type, formatter and state in one call; the call that
        // follows sets the name to people_v2.
        service.alterExternalIndex("wc_search", new ExternalIndexConfig(null, ExternalIndexType.ELASTICSEARCH,
            ExternalIndexRowFormatterType.HEX, IndexState.DISABLED));
        service.alterExternalIndex("wc_search", "people_v2");
        String altered = service.describeExternalIndex("wc_search");
        // contains is used so the field list does not take part in this check.
        assertTrue(altered, altered.contains("\"targetIndexName\":\"people_v2\",\"indexType\":\"ELASTICSEARCH\","
                                             + "\"rowFormatterType\":\"HEX\",\"tableType\":\"WIDECOLUMN\","
                                             + "\"indexState\":\"DISABLED\""));

        // Building moves the state to BUILDING, and cancelling returns it to DISABLED, the state
        // it had before the build.
        service.buildExternalIndex("wc_search");
        assertTrue(service.describeExternalIndex("wc_search").contains("\"indexState\":\"BUILDING\""));
        service.cancelBuildExternalIndex("wc_search");
        assertTrue(service.describeExternalIndex("wc_search").contains("\"indexState\":\"DISABLED\""));
        // A second cancel with no build running must fail, and the text of the exception's cause
        // must mention no build.
        try {
            service.cancelBuildExternalIndex("wc_search");
            fail("cancelled a build that is not running");
        } catch (LindormException e) {
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("no build"));
        }

        // A field can be removed by its target field name, age_i here.
        service.removeExternalIndex("wc_search", "age_i");
        assertTrue(!service.describeExternalIndex("wc_search").contains("age"));
        // It can also be removed by family:qualifier; once the last field is gone the description
        // is {} again.
        service.removeExternalIndex("wc_search", "f:name");
        assertEquals("{}", service.describeExternalIndex("wc_search"));
    }
}
