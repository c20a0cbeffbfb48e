/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of the stand-in that answer calls, and the data that they share. A call goes to the
 * first part with a public method of its name and parameter types.
 */
public class Parts {

    final StandInServer server;

    /** Namespaces and tables, with the cells of every table. */
    public final DdlPart        ddl;

    /** Rows of the table service: upsert, select, delete, aggregate, increase, append; indexes. */
    public final TablePart      table;

    /** Cells of the wide-column service: put, get, delete, scan with filters, check-and-mutate. */
    public final WideColumnPart wideColumn;

    /** Users, grants, quotas, cipher keys, groups, exporter, search configs and system calls. */
    public final AdminPart      admin;

    Parts(StandInServer server) {
        this.server = server;
        this.ddl = new DdlPart(server);
        this.table = new TablePart(server);
        this.wideColumn = new WideColumnPart(server);
        this.admin = new AdminPart(server);
    }

    List<Object> all() {
        List<Object> parts = new ArrayList<Object>();
        parts.add(ddl);
        parts.add(table);
        parts.add(wideColumn);
        parts.add(admin);
        return parts;
    }

    /**
     * Whether the passport matches a user that the admin part keeps.
     */
    boolean authenticate(AuthenticationPassport passport) {
        return admin.authenticate(passport);
    }
}
