/*
 * Adapts a framework SQLiteProgram to the androidx SupportSQLiteProgram interface by passing each
 * bind call and close straight to the wrapped program, so parameter indexes are 1-based as in
 * SQLite.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class SqliteProgramBinder implements SupportSQLiteProgram {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void close() {
        // After this the wrapped program is released, and further binds on it are not valid.
        program.close();
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] array) {
        program.bindBlob(index, array);
    }
}
