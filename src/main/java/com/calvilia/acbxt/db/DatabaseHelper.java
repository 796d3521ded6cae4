/*
 * Opens the SQLite file through OrmLite and builds the schema from the entity classes when the
 * file is first created; an upgrade changes nothing.
 */
package com.calvilia.acbxt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvilia.acbxt.db.entity.Guid;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.db.entity.Terminal;
import com.calvilia.acbxt.db.entity.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one table for each entity of db.entity.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "acbxt.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created in this order, and only by onCreate, which runs when the file does not
     * exist yet, so an entity added here reaches only databases created afterwards.
     */
    private static final Class<?>[] TABLES = {Guid.class, User.class, Terminal.class, Point.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES)
                TableUtils.createTable(connectionSource, table);
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so a failed CREATE TABLE is wrapped unchecked
            // and opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }
}
