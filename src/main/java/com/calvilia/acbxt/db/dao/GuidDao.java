/*
 * Keeps the database Guid as one row: find reads the first row or returns null, and save replaces
 * whatever was stored.
 */
package com.calvilia.acbxt.db.dao;

import android.content.Context;

import com.calvilia.acbxt.db.DatabaseDao;
import com.calvilia.acbxt.db.entity.Guid;

import java.sql.SQLException;

public class GuidDao extends DatabaseDao<Guid, Integer> {
    public GuidDao(Context context) {
        super(context);
    }

    public Guid find() {
        Guid ret = null;
        try {
            ret = dao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void save(Guid guid) {
        try {
            // Clearing first keeps at most one row; if the insert then fails, the table is left
            // empty.
            dao.deleteBuilder().delete();
            dao.createOrUpdate(guid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
