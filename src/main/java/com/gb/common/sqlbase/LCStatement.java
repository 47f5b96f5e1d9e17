package com.gb.common.sqlbase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement wrapper that lowercases every SQL string before handing it to the wrapped statement.
 * All other calls pass straight through, except close and getConnection.
 */
public class LCStatement implements Statement {

    public LCStatement(Statement st, LCConnection conn, SqlServer serv) {
        _st = st;
        _conn = conn;
        _serv = serv;
    }

    public void addBatch(java.lang.String sql) throws SQLException {
        // Batched SQL is lowercased as it is added, so executeBatch passes through unchanged.
        _st.addBatch(sql.toLowerCase());
    }

    public void cancel() throws SQLException {
        _st.cancel();
    }

    public void clearBatch() throws SQLException {
        _st.clearBatch();
    }

    public void clearWarnings() throws SQLException {
        _st.clearWarnings();
    }

    public void close() throws SQLException {
        // Closing is delegated to the server object, not to the wrapped statement.
        _serv.closeStatement();
    }

    public boolean execute(java.lang.String sql, int value) throws SQLException {
        return _st.execute(sql.toLowerCase(),value);
    }

    public boolean execute(java.lang.String sql, java.lang.String[] values) throws SQLException {
        // Column names are lowercased as well; column indexes in the int[] overloads are passed
        // unchanged.
        return _st.execute(sql.toLowerCase(),toLowerCase(values));
    }

    public boolean execute(java.lang.String sql, int[] values) throws SQLException {
        return _st.execute(sql.toLowerCase(),values);
    }

    public boolean execute(java.lang.String sql) throws SQLException {
        return _st.execute(sql.toLowerCase());
    }

    public int [] executeBatch() throws SQLException {
        return _st.executeBatch();
    }

    public ResultSet executeQuery(java.lang.String sql) throws SQLException {
        return _st.executeQuery(sql.toLowerCase());
    }

    public int executeUpdate(java.lang.String sql) throws SQLException {
        return _st.executeUpdate(sql.toLowerCase());
    }

    public int executeUpdate(java.lang.String sql, int value) throws SQLException {
        return _st.executeUpdate(sql.toLowerCase(),value);
    }

    public int executeUpdate(java.lang.String sql, java.lang.String[] values) throws SQLException {
        return _st.executeUpdate(sql.toLowerCase(),toLowerCase(values));
    }

    public int executeUpdate(java.lang.String sql, int[] values) throws SQLException {
        return _st.executeUpdate(sql.toLowerCase(),values);
    }

    public Connection getConnection() throws SQLException {
        // Returns the wrapping connection given at construction, not the wrapped statement's own
        // connection.
        return _conn;
    }

    public int getFetchDirection() throws SQLException {
        return _st.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return _st.getFetchSize();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return _st.getGeneratedKeys();
    }

    public int getMaxFieldSize() throws SQLException {
        return _st.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return _st.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
        return _st.getMoreResults();
    }

    public boolean getMoreResults(int value) throws SQLException {
        return _st.getMoreResults(value);
    }

    public int getQueryTimeout() throws SQLException {
        return _st.getQueryTimeout();
    }

    public ResultSet getResultSet() throws SQLException {
        return _st.getResultSet();
    }

    public int getResultSetConcurrency() throws SQLException {
        return _st.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException {
        return _st.getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException {
        return _st.getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
        return _st.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return _st.getWarnings();
    }

    public boolean isClosed() throws SQLException {
        return _st.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        return _st.isPoolable();
    }

    public void setCursorName(java.lang.String value) throws SQLException {
        _st.setCursorName(value);
    }

    public void setEscapeProcessing(boolean value) throws SQLException {
        _st.setEscapeProcessing(value);
    }

    public void setFetchDirection(int value) throws SQLException {
        _st.setFetchDirection(value);
    }

    public void setFetchSize(int value) throws SQLException {
        _st.setFetchSize(value);
    }

    public void setMaxFieldSize(int value) throws SQLException {
        _st.setMaxFieldSize(value);
    }

    public void setMaxRows(int value) throws SQLException {
        _st.setMaxRows(value);
    }

    public void setPoolable(boolean b) throws SQLException {
        _st.setPoolable(b);
    }

    public void setQueryTimeout(int i) throws SQLException {
        _st.setQueryTimeout(i);
    }

    public <T> T unwrap(Class<T> tClass) throws SQLException {
        return _st.unwrap(tClass);
    }

    /**
     * Lowercases the array in place and returns the same array, so the caller's array is altered
     * too. A null array is returned as is; a null element throws NullPointerException.
     */
    java.lang.String [] toLowerCase(java.lang.String [] values) {
        if (values == null) return values;
        for (int i = 0; i < values.length; ++i) values[i] = values[i].toLowerCase();
        return values;
    }

    Statement _st;
    LCConnection _conn;
    SqlServer _serv;

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        _st.closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return _st.isCloseOnCompletion();
    }
}
