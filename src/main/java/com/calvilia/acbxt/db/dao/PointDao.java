/*
 * Looks up and stores database Points keyed by an integer id, matching on coordinates scaled by
 * 10,000.
 */
package com.calvilia.acbxt.db.dao;

import android.content.Context;

import com.calvilia.acbxt.db.DatabaseDao;
import com.calvilia.acbxt.db.entity.Point;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

public class PointDao extends DatabaseDao<Point, Integer> {
    public PointDao(Context context) {
        super(context);
    }

    public Point find(double lat, double lng) {
        Point ret = null;
        try {
            // Both values are multiplied by 10,000 and truncated toward zero: 31.23456 becomes
            // 312345 and -121.49999 becomes -1214999; returns null on no match or error.
            ret = dao.queryBuilder().where().eq("lat", new SelectArg((int) (lat * 10000))).and().eq("lng", new SelectArg((int) (lng * 10000))).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void save(Point point) {
        try {
            // Inserts when the id is new, otherwise updates that row.
            dao.createOrUpdate(point);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
