/*
 * Base class for the entity repositories, holding one ORMLite DAO with Long ids per entity class,
 * obtained from the DatabaseHelper that OpenHelperManager supplies. It provides single and batch
 * saves that insert or update inside a transaction, lookup by id or of all rows, deletes, and
 * helpers that turn raw-query cells into strings, numbers and booleans with defaults for null. SQL
 * errors are printed rather than thrown, so callers get null, a default value or no effect.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;
import com.fendatro.android.assetcontrol.helpers.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public abstract class GenericRepository<T>
{
    protected Dao<T, Long> dao;
    protected Context context;

    private final OrmLiteSqliteOpenHelper helper;
    private Class<T> parameterClass;

    public GenericRepository(Context context, Class<T> parameterClass)
    {
        this.context = context;
        this.parameterClass = parameterClass;
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try
        {
            // If getDao throws, dao stays null.
            dao = helper.getDao(parameterClass);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public void save(T entity)
    {
        SQLiteDatabase db = helper.getWritableDatabase();

        // setTransactionSuccessful is reached only when createOrUpdate succeeds, so after an
        // SQLException, endTransaction rolls the write back.
        db.beginTransactionNonExclusive();

        try
        {
            dao.createOrUpdate(entity);
            db.setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void saveAll(List<T> entities)
    {
        try
        {
            // Writes all entities in one transaction, so an SQLException from any of them rolls
            // back the whole batch.
            TransactionManager.callInTransaction(dao.getConnectionSource(),
                () ->
                {
                    for (T entity : entities)
                    {
                        dao.createOrUpdate(entity);
                    }
                    return null;
                });
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public List<T> getAll()
    {
        try
        {
            return dao.queryForAll();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public T findById(Long id)
    {
        try
        {
            return dao.queryForId(id);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void delete(Long id)
    {
        try
        {
            // Loads the row first, then deletes it as an entity.
            dao.delete(dao.queryForId(id));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public void delete(T entity)
    {
        try
        {
            dao.delete(entity);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public void deleteAll()
    {
        try
        {
            // Removes every row but keeps the table itself.
            TableUtils.clearTable(dao.getConnectionSource(), parameterClass);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    void deleteAll(List<T> entities)
    {
        try
        {
            // delete(T) catches its own SQLException, so a failed delete does not abort the
            // transaction and the other deletes are still committed.
            TransactionManager.callInTransaction(dao.getConnectionSource(),
                () ->
                {
                    for (T entity : entities)
                    {
                        delete(entity);
                    }
                    return null;
                });
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null cell or the text "null" both become "". Any other cell is cast to String, so the
     * column must be read as DataType.STRING.
     */
    String getStringValueOrEmpty(Object[] result, int index)
    {
        if (result[index] == null)
            return "";

        if (result[index].equals("null"))
            return "";

        return (String) result[index];
    }

    /**
     * The cell must hold a Long, as read with DataType.LONG; null becomes 0.
     */
    long getLongValueOrEmpty(Object[] result, int index)
    {
        return result[index] != null
            ? (Long) result[index]
            : 0;
    }

    int getIntValueOrEmpty(Object[] result, int index)
    {
        return result[index] != null
            ? (Integer) result[index]
            : 0;
    }

    boolean getBooleanValueOrEmpty(Object[] result, int index)
    {
        // Only the text "1" counts as true; a Boolean cell, "0" or null all give false.
        return result[index] != null && result[index].equals("1");
    }
}
