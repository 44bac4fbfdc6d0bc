package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import m1.d_2;

/**
 * Wraps an SQLiteProgram and forwards each bind to it unchanged. Bind indices are 1-based, as in
 * SQLite.
 */
class SqliteProgramBinder implements d_2 {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    /**
     * Binds SQL NULL at the given index.
     */
    @Override
    public void G(int index) {
        program.bindNull(index);
    }

    /**
     * Closes the wrapped program, so this binder cannot be used afterwards.
     */
    @Override
    public void close() {
        program.close();
    }

    @Override
    public void j(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void o(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void t(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void w(int index, byte[] array) {
        program.bindBlob(index, array);
    }
}
