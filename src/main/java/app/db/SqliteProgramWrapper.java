/*
 * Adapts an Android SQLiteProgram to the ProgramBinder interface by passing each bind call and
 * close straight to the wrapped program, so code written against ProgramBinder can bind parameters
 * on Android statements and queries.
 */
package app.db;

import android.database.sqlite.SQLiteProgram;

import sqlite.ProgramBinder;

public class SqliteProgramWrapper implements ProgramBinder {
    public final SQLiteProgram program;

    /**
     * Holds the given program as is; closing this wrapper closes it.
     */
    public SqliteProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void close() {
        program.close();
    }
}
