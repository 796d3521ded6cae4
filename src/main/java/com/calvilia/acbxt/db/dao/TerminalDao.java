/*
 * Persists the cached terminal list: find returns all rows, and save replaces the whole table with
 * database copies of the given cache terminals inside one transaction.
 */
package com.calvilia.acbxt.db.dao;

import android.content.Context;

import com.calvilia.acbxt.db.DatabaseDao;
import com.calvilia.acbxt.db.entity.Terminal;
import com.j256.ormlite.android.AndroidDatabaseConnection;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class TerminalDao extends DatabaseDao<Terminal, String> {
    public TerminalDao(Context context) {
        super(context);
    }

    /**
     * Returns an empty list for an empty table but null if the query fails.
     */
    public List<Terminal> find() {
        List<Terminal> ret = null;
        try {
            ret = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void save(Collection<com.calvilia.acbxt.cache.entity.Terminal> terminals) {
        AndroidDatabaseConnection conn = null;
        try {
            conn = new AndroidDatabaseConnection(databaseHelper.getWritableDatabase(), true);
            // With autocommit off, the delete and all inserts commit together. After an
            // SQLException, the transaction is rolled back, so the table is left as it was.
            dao.setAutoCommit(conn, false);
            dao.deleteBuilder().delete();
            // Each cache Terminal is converted to a database Terminal before it is written; an
            // empty collection just clears the table.
            for (com.calvilia.acbxt.cache.entity.Terminal t : terminals) {
                dao.createOrUpdate(new Terminal(t));
            }
            dao.commit(conn);
            dao.setAutoCommit(conn, true);
        } catch (SQLException e) {
            e.printStackTrace();
            // conn is null only when the connection itself could not be created, so there is
            // nothing to roll back.
            if (conn != null) {
                try {
                    dao.rollBack(conn);
                } catch (SQLException rollbackError) {
                    rollbackError.printStackTrace();
                }
            }
        }
    }
}
