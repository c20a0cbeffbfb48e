package com.alibaba.lindorm.client.admin;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Users, passwords, grants and the authentication check through the admin service (job A14); a
 * connection carries its user and password, set on the config, in its handshake.
 */
public class AccessTest {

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

    /**
     * Login happens when the service is created, so a wrong password fails here rather than on a
     * later call.
     */
    private static AdminService as(String user, String password) throws LindormException {
        LindormClientConfig config = standIn.config();
        config.setUser(user, password);
        return LindormServiceProvider.AdminServiceProvider.create(config);
    }

    /**
     * If creation succeeds the service is closed and the test fails; only the service's own
     * exception from creation counts as refusal, and the AssertionError from fail() is not that
     * type, so it is not caught.
     */
    private static void assertRefused(String user, String password) {
        try {
            as(user, password).close();
            fail(user + " connected with password " + password);
        } catch (LindormException expected) {
        }
    }

    @Test
    public void usersAndPasswords() throws Exception {
        admin.createUser("alice", "pw1");
        assertTrue(admin.isUserExists("alice"));
        assertTrue(admin.listUsers().contains("alice"));
        as("alice", "pw1").close();

        // After the change the old password is refused, and alice can change her own password
        // through her own service as long as she gives the current one (pw2, then pw3).
        admin.modifyPassword("alice", "pw1", "pw2");
        assertRefused("alice", "pw1");
        AdminService alice = as("alice", "pw2");
        alice.modifyPassword("alice", "pw2", "pw3");
        alice.close();
        as("alice", "pw3").close();

        // Removing the user refuses even pw3, the last password that worked.
        admin.removeUser("alice");
        assertFalse(admin.isUserExists("alice"));
        assertRefused("alice", "pw3");
    }

    @Test
    public void grantRevokeAndListAcl() throws Exception {
        admin.createUser("bob", "pw");
        // A null namespace shows up as "*" in listACL, and the granted actions print as letters:
        // WRITE and READ on default give "default=RW" and ADMIN on all gives "*=A".
        admin.grant("bob", "default", null, Action.WRITE, Action.READ);
        admin.grant("bob", null, null, Action.ADMIN);
        assertEquals("*=A, default=RW", admin.listACL("bob"));

        // Revoking WRITE leaves "default=R", and a revoke with no actions on the null namespace
        // removes the "*" entry completely.
        admin.revoke("bob", "default", null, Action.WRITE);
        admin.revoke("bob", null, null);
        assertEquals("default=R", admin.listACL("bob"));
        // Bob has only READ, yet he can read his own ACL, and listUserNamespaces shows just the
        // namespace he was granted.
        AdminService bob = as("bob", "pw");
        assertEquals("default=R", bob.listACL("bob"));
        assertEquals(Collections.singletonList("default"), bob.listUserNamespaces());
        bob.close();
    }

    @Test
    public void userWithoutGrantIsRefused() throws Exception {
        admin.createUser("carol", "pw");
        AdminService carol = as("carol", "pw");
        // With no grants carol sees no namespaces, and both creating a user and granting herself a
        // right are refused.
        assertTrue(carol.listUserNamespaces().isEmpty());
        try {
            carol.createUser("mallory", "pw");
            fail("a user without ADMIN created a user");
        } catch (LindormException expected) {
        }
        try {
            carol.grant("carol", "default", null, Action.READ);
            fail("a user without ADMIN granted itself");
        } catch (LindormException expected) {
        }

        // The global ADMIN grant takes effect on carol's service that was opened before it, with
        // no new login.
        admin.grant("carol", null, null, Action.ADMIN);
        carol.createUser("mallory", "pw");
        assertTrue(carol.listUserNamespaces().contains("default"));
        carol.close();
    }

    @Test
    public void checkAuthentication() throws Exception {
        admin.createUser("dave", "pw");
        // The passport is built from name and password, and its name, token, timestamp and unique
        // id are passed on as they are.
        AuthenticationPassport passport = AuthenticationPassport.create("dave", "pw");
        admin.checkAuthentication(passport.getUserName(), passport.getToken(), passport.getTimestamp(),
            passport.getUniqueId());

        // A passport built from the right name but the wrong password must be refused.
        AuthenticationPassport forged = AuthenticationPassport.create("dave", "guess");
        try {
            admin.checkAuthentication(forged.getUserName(), forged.getToken(), forged.getTimestamp(),
                forged.getUniqueId());
            fail("a passport made with a wrong password passed");
        } catch (LindormException expected) {
        }
    }
}
