/*
 * Immutable pair of SQL text and optional arguments that implements Query; bindArgs passes each
 * argument to a SqlBinder through the method that matches its Java type.
 */
package db;

public final class SqlQuery implements Query {
   private final String sql;
   /**
    * Null when the one-argument constructor is used; bindAll then binds nothing.
    */
   private final Object[] args;

   public SqlQuery(String sql) {
      this(sql, null);
   }

   public SqlQuery(String sql, Object[] args) {
      this.sql = sql;
      this.args = args;
   }

   /**
    * null binds as null, byte[] as a blob, Float and Double as doubles, Long, Integer, Short and
    * Byte as longs, String as a string, and Boolean as 1 or 0. Any other type throws
    * IllegalArgumentException.
    */
   private static void bindArg(SqlBinder binder, int index, Object arg) {
      if (arg == null) {
         binder.bindNull(index);
         return;
      }
      if (arg instanceof byte[]) {
         binder.bindBlob(index, (byte[]) arg);
         return;
      }
      if (arg instanceof Float) {
         binder.bindDouble(index, (Float) arg);
         return;
      }
      if (arg instanceof Double) {
         binder.bindDouble(index, (Double) arg);
         return;
      }
      if (arg instanceof Long) {
         binder.bindLong(index, (Long) arg);
         return;
      }
      if (arg instanceof Integer) {
         binder.bindLong(index, (Integer) arg);
         return;
      }
      if (arg instanceof Short) {
         binder.bindLong(index, (Short) arg);
         return;
      }
      if (arg instanceof Byte) {
         binder.bindLong(index, (Byte) arg);
         return;
      }
      if (arg instanceof String) {
         binder.bindString(index, (String) arg);
         return;
      }
      if (arg instanceof Boolean) {
         binder.bindLong(index, (Boolean) arg ? 1L : 0L);
         return;
      }
      throw new IllegalArgumentException(
            "Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
   }

   /**
    * Indexes start at 1: args {"a", 5} bind "a" as a string at index 1 and 5 as a long at index 2.
    */
   public static void bindAll(SqlBinder binder, Object[] args) {
      if (args == null) {
         return;
      }
      int index = 0;
      for (Object arg : args) {
         bindArg(binder, ++index, arg);
      }
   }

   @Override
   public String getSql() {
      return sql;
   }

   @Override
   public void bindArgs(SqlBinder binder) {
      bindAll(binder, args);
   }
}
