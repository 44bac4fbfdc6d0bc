/*
 * Adds execution for a framework SQLiteStatement to the program adapter. The parent binds
 * parameters, and these methods run that same statement object.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqliteStatementBinder extends SqliteProgramBinder implements SupportSQLiteStatement {
    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        // Returns the new row ID, or -1 on failure.
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
