/*
 * Compiled statement that takes bound parameters and runs either as a query returning one long or
 * as an update or delete returning an int.
 */
package db;

public interface SqlStatement extends SqlBinder {
   long simpleQueryForLong();

   int executeUpdateDelete();
}
