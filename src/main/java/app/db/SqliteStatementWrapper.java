/*
 * Adds statement execution to the program adapter: the same SQLiteStatement serves the parent's
 * bind and close calls and runs the inserts and updates here.
 */
package app.db;

import android.database.sqlite.SQLiteStatement;

import sqlite.StatementExecutor;

public class SqliteStatementWrapper extends SqliteProgramWrapper implements StatementExecutor {
    public final SQLiteStatement statement;

    public SqliteStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdate() {
        return statement.executeUpdateDelete();
    }
}
