/*
 * Closeable target for positional parameter values, one method per value type; SqlQuery.bindAll
 * passes indexes starting at 1.
 */
package db;

import java.io.Closeable;

public interface SqlBinder extends Closeable {
   void bindLong(int index, long value);

   void bindBlob(int index, byte[] value);

   void bindNull(int index);

   void bindString(int index, String value);

   void bindDouble(int index, double value);
}
