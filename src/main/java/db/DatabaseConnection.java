/*
 * Closeable connection to a database. It covers transactions, SQL with bound values, queries
 * described by Query objects (with an optional cancellation signal), compiled statements, and
 * connection details such as path, read-only state, locale and attached databases.
 */
package db;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface DatabaseConnection extends Closeable {
   void beginTransaction();

   void execSQL(String sql, Object[] bindings);

   Cursor rawQuery(String sql);

   void endTransaction();

   boolean isOpen();

   Cursor queryWithSignal(Query query, CancellationSignal cancellationSignal);

   String getPath();

   void shutdown();

   boolean isReadOnly();

   List getAttachedDbs();

   void setLocale(String locale);

   SqlStatement compileStatement(String sql);

   Cursor query(Query query);
}
