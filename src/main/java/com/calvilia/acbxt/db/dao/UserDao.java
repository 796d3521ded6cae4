/*
 * Keeps the stored user as a single row keyed by a String: find returns the first row or null, and
 * save deletes all rows before writing the given one.
 */
package com.calvilia.acbxt.db.dao;

import android.content.Context;

import com.calvilia.acbxt.db.DatabaseDao;
import com.calvilia.acbxt.db.entity.User;

import java.sql.SQLException;

public class UserDao extends DatabaseDao<User, String> {
    public UserDao(Context context) {
        super(context);
    }

    public User find() {
        User ret = null;
        try {
            ret = dao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void save(User user) {
        try {
            // Deleting first keeps at most one user; a failed write after it leaves no user
            // stored.
            dao.deleteBuilder().delete();
            dao.createOrUpdate(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
