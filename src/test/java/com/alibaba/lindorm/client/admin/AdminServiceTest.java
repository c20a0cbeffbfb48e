package com.alibaba.lindorm.client.admin;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Namespaces, quotas and cipher keys through the admin service (jobs A13, A15, A16).
 */
public class AdminServiceTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static AdminService admin;

    @BeforeClass
    public static void setUp() throws Exception {
        admin = LindormServiceProvider.AdminServiceProvider.create(standIn.config());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        admin.close();
    }

    @Test
    public void namespaces() throws Exception {
        admin.createNamespace("adm_ns");
        // Sets a single attribute, so listAttributesByNamespace must return exactly that one
        // "owner" pair.
        admin.modifyNamespace("adm_ns", "owner", Bytes.toBytes("ops"));

        List<Pair<String, byte[]>> attributes = admin.listAttributesByNamespace("adm_ns");
        assertEquals(1, attributes.size());
        assertEquals("owner", attributes.get(0).getFirst());
        assertArrayEquals(Bytes.toBytes("ops"), attributes.get(0).getSecond());
        // The prefix "adm_" must match only "adm_ns", so no other namespace with that prefix may
        // exist at this point.
        assertEquals(Collections.singletonList("adm_ns"), admin.listNamespacesByPrefix("adm_"));
        assertTrue(admin.listNamespaces().contains("adm_ns"));
        assertTrue(admin.listUserNamespaces().contains("adm_ns"));
        assertTrue(admin.listTablesByNamespace("adm_ns").isEmpty());

        admin.removeNamespace("adm_ns");
        assertFalse(admin.listNamespaces().contains("adm_ns"));
    }

    @Test
    public void quotas() throws Exception {
        // The table and the user are created first because the table quota below names
        // default:adm_quota_t and the user quota names quota_user; the last step shows that a
        // quota for an unknown user is refused.
        WideColumnService wideColumn = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor table = new LindormTableDescriptor("adm_quota_t");
        table.addFamily(new ColumnFamilyDescriptor("f"));
        wideColumn.createTable(table);
        wideColumn.close();
        admin.createUser("quota_user", "pw");

        // setLimit returns the config, so the limit can be set in the same expression; the quotas
        // read back must equal these objects.
        QuotaConfig userQuota = new QuotaConfig(QuotaLevel.USER, "quota_user").setLimit("READ_QPS", 100L);
        QuotaConfig tableQuota = new QuotaConfig(QuotaLevel.TABLE, "default", "adm_quota_t").setLimit("WRITE_QPS", 5L);
        admin.upsertQuota(userQuota);
        admin.upsertQuota(tableQuota);
        assertEquals(userQuota, admin.getQuota(QuotaLevel.USER, "quota_user"));
        assertEquals(Collections.singletonList(userQuota), admin.listQuotas(QuotaLevel.USER));
        assertEquals(tableQuota, admin.getTableQuota(QuotaLevel.TABLE, "default", "adm_quota_t"));
        assertEquals(Collections.singletonList(tableQuota), admin.listTableQuotas(QuotaLevel.TABLE, "default"));

        // The second upsert for the same user passes a null READ_QPS and a WRITE_QPS of 7; the
        // check compares the stored quota with userQuota as it stands after those chained calls.
        admin.upsertQuota(userQuota.setLimit("READ_QPS", null).setLimit("WRITE_QPS", 7L));
        assertEquals(userQuota, admin.getQuota(QuotaLevel.USER, "quota_user"));

        // After deletion, getQuota returns null and the table quota list for default is empty.
        admin.deleteQuota(QuotaLevel.USER, "quota_user");
        admin.deleteTableQuota(QuotaLevel.TABLE, "default", "adm_quota_t");
        assertNull(admin.getQuota(QuotaLevel.USER, "quota_user"));
        assertTrue(admin.listTableQuotas(QuotaLevel.TABLE, "default").isEmpty());
        try {
            admin.upsertQuota(new QuotaConfig(QuotaLevel.USER, "nobody").setLimit("READ_QPS", 1L));
            fail("a quota of an unknown user was taken");
        } catch (LindormException expected) {
        }
    }

    @Test
    public void cipherKeys() throws Exception {
        // The key is created with a password and an algorithm name, and listKeyAliases must then
        // hold exactly this one alias.
        admin.createCipherKey("adm_key", "secret", "AES");
        assertTrue(admin.isCipherKeyExist("adm_key"));
        assertEquals(Arrays.asList("adm_key"), admin.listKeyAliases());

        // A password change needs the current password: "wrong" is refused, then "secret" becomes
        // "other" and "other" becomes "third".
        try {
            admin.modifyCipherKeyPassword("adm_key", "wrong", "other");
            fail("a wrong key password was taken");
        } catch (LindormException expected) {
        }
        admin.modifyCipherKeyPassword("adm_key", "secret", "other");
        admin.modifyCipherKeyPassword("adm_key", "other", "third");

        admin.removeCipherKey("adm_key");
        assertFalse(admin.isCipherKeyExist("adm_key"));
        assertTrue(admin.listKeyAliases().isEmpty());
    }
}
