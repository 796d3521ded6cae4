/*
 * Base for the table-specific DAOs: it gets the shared ORMLite helper, works out the entity class
 * from the subclass's type arguments, and keeps an ORMLite Dao for that class.
 */
package com.calvilia.acbxt.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;

public class DatabaseDao<T, K> {
    protected DatabaseHelper databaseHelper;
    protected Dao<T, K> dao;
    private Class<T> entityClass;
    protected Context context;

    public DatabaseDao(Context context) {
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // Needs a subclass that fixes T, such as GuidDao extends DatabaseDao<Guid, Integer>;
        // created directly, the superclass is not parameterized and this cast throws.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        entityClass = (Class<T>) type;
        try {
            // If getDao fails, the error is only printed and dao stays null.
            dao = databaseHelper.getDao(entityClass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.context = context;
    }
}
