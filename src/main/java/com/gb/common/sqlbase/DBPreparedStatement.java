/*
 * Adapts a driver PreparedStatement to the LCStatement wrapper. The same statement object goes to
 * LCStatement, which serves the plain Statement calls such as executeBatch and
 * executeQuery(String), and it is also kept typed as PreparedStatement so the parameter setters
 * and parameterless executes reach it directly. Each method here forwards its arguments unchanged
 * and returns what the wrapped statement returns, so index rules, type conversion and errors are
 * the driver's. The example and tests get instances from SqlServer.getPreparedStatement and reuse
 * one instance for several executions.
 */
package com.gb.common.sqlbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * PreparedStatement wrapper. Its SQL was lowercased by LCConnection when it was prepared; the
 * PreparedStatement calls pass straight through to the wrapped statement, and close goes through
 * the server like LCStatement's.
 */
public class DBPreparedStatement extends LCStatement implements PreparedStatement {

    /**
     * ps is stored twice: LCStatement holds it as a Statement along with conn and serv, and _ps
     * keeps it as a PreparedStatement for the forwarders below.
     */
    public DBPreparedStatement(PreparedStatement ps, LCConnection conn, SqlServer serv) {
        super(ps, conn, serv);
        _ps = ps;
    }

    /**
     * Runs the SQL fixed at prepare time with the parameters bound so far; the String-taking
     * executes come from LCStatement instead.
     */
    public ResultSet executeQuery() throws SQLException {
        return _ps.executeQuery();
    }

    /**
     * Returns the driver's update count. Parameters remain bound afterwards, which is why the
     * example resets only the values that change between its two inserts.
     */
    public int executeUpdate() throws SQLException {
        return _ps.executeUpdate();
    }

    public boolean execute() throws SQLException {
        return _ps.execute();
    }

    /**
     * Adds the current parameter set to the batch; the batch is sent by executeBatch, inherited
     * from LCStatement.
     */
    public void addBatch() throws SQLException {
        _ps.addBatch();
    }

    /**
     * Drops every bound value so that no parameter from an earlier execution carries over into the
     * next one.
     */
    public void clearParameters() throws SQLException {
        _ps.clearParameters();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return _ps.getMetaData();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        return _ps.getParameterMetaData();
    }

    /**
     * Parameter indexes are 1-based as JDBC defines; an index outside the statement's placeholders
     * is reported by the driver as SQLException, not checked here.
     */
    public void setNull(int idx, int sqlType) throws SQLException {
        _ps.setNull(idx, sqlType);
    }

    /**
     * typeName is used by JDBC for user-defined and REF parameters.
     */
    public void setNull(int idx, int sqlType, String typeName) throws SQLException {
        _ps.setNull(idx, sqlType, typeName);
    }

    public void setBoolean(int idx, boolean value) throws SQLException {
        _ps.setBoolean(idx, value);
    }

    public void setByte(int idx, byte value) throws SQLException {
        _ps.setByte(idx, value);
    }

    public void setShort(int idx, short value) throws SQLException {
        _ps.setShort(idx, value);
    }

    public void setInt(int idx, int value) throws SQLException {
        _ps.setInt(idx, value);
    }

    public void setLong(int idx, long value) throws SQLException {
        _ps.setLong(idx, value);
    }

    public void setFloat(int idx, float value) throws SQLException {
        _ps.setFloat(idx, value);
    }

    public void setDouble(int idx, double value) throws SQLException {
        _ps.setDouble(idx, value);
    }

    public void setBigDecimal(int idx, BigDecimal value) throws SQLException {
        _ps.setBigDecimal(idx, value);
    }

    public void setString(int idx, String value) throws SQLException {
        _ps.setString(idx, value);
    }

    public void setNString(int idx, String value) throws SQLException {
        _ps.setNString(idx, value);
    }

    public void setBytes(int idx, byte[] value) throws SQLException {
        _ps.setBytes(idx, value);
    }

    public void setDate(int idx, Date value) throws SQLException {
        _ps.setDate(idx, value);
    }

    public void setDate(int idx, Date value, Calendar cal) throws SQLException {
        _ps.setDate(idx, value, cal);
    }

    public void setTime(int idx, Time value) throws SQLException {
        _ps.setTime(idx, value);
    }

    public void setTime(int idx, Time value, Calendar cal) throws SQLException {
        _ps.setTime(idx, value, cal);
    }

    public void setTimestamp(int idx, Timestamp value) throws SQLException {
        _ps.setTimestamp(idx, value);
    }

    public void setTimestamp(int idx, Timestamp value, Calendar cal) throws SQLException {
        _ps.setTimestamp(idx, value, cal);
    }

    /**
     * This overload leaves the SQL type to the driver, judged from the Java class of value; the
     * next two fix the target type and, for numeric or character targets, the scale or length.
     */
    public void setObject(int idx, Object value) throws SQLException {
        _ps.setObject(idx, value);
    }

    public void setObject(int idx, Object value, int targetSqlType) throws SQLException {
        _ps.setObject(idx, value, targetSqlType);
    }

    public void setObject(int idx, Object value, int targetSqlType, int scaleOrLength) throws SQLException {
        _ps.setObject(idx, value, targetSqlType, scaleOrLength);
    }

    public void setRef(int idx, Ref value) throws SQLException {
        _ps.setRef(idx, value);
    }

    public void setArray(int idx, Array value) throws SQLException {
        _ps.setArray(idx, value);
    }

    public void setURL(int idx, URL value) throws SQLException {
        _ps.setURL(idx, value);
    }

    public void setRowId(int idx, RowId value) throws SQLException {
        _ps.setRowId(idx, value);
    }

    public void setSQLXML(int idx, SQLXML value) throws SQLException {
        _ps.setSQLXML(idx, value);
    }

    public void setBlob(int idx, Blob value) throws SQLException {
        _ps.setBlob(idx, value);
    }

    public void setBlob(int idx, InputStream value) throws SQLException {
        _ps.setBlob(idx, value);
    }

    public void setBlob(int idx, InputStream value, long length) throws SQLException {
        _ps.setBlob(idx, value, length);
    }

    public void setClob(int idx, Clob value) throws SQLException {
        _ps.setClob(idx, value);
    }

    public void setClob(int idx, Reader value) throws SQLException {
        _ps.setClob(idx, value);
    }

    public void setClob(int idx, Reader value, long length) throws SQLException {
        _ps.setClob(idx, value, length);
    }

    public void setNClob(int idx, NClob value) throws SQLException {
        _ps.setNClob(idx, value);
    }

    public void setNClob(int idx, Reader value) throws SQLException {
        _ps.setNClob(idx, value);
    }

    public void setNClob(int idx, Reader value, long length) throws SQLException {
        _ps.setNClob(idx, value, length);
    }

    /**
     * For ASCII and binary streams the length counts bytes; for the Reader-based setters below it
     * counts characters.
     */
    public void setAsciiStream(int idx, InputStream value) throws SQLException {
        _ps.setAsciiStream(idx, value);
    }

    public void setAsciiStream(int idx, InputStream value, int length) throws SQLException {
        _ps.setAsciiStream(idx, value, length);
    }

    public void setAsciiStream(int idx, InputStream value, long length) throws SQLException {
        _ps.setAsciiStream(idx, value, length);
    }

    /**
     * The JDBC method is deprecated; the annotation only silences the warning raised by forwarding
     * to it.
     */
    @SuppressWarnings("deprecation")
    public void setUnicodeStream(int idx, InputStream value, int length) throws SQLException {
        _ps.setUnicodeStream(idx, value, length);
    }

    public void setBinaryStream(int idx, InputStream value) throws SQLException {
        _ps.setBinaryStream(idx, value);
    }

    public void setBinaryStream(int idx, InputStream value, int length) throws SQLException {
        _ps.setBinaryStream(idx, value, length);
    }

    public void setBinaryStream(int idx, InputStream value, long length) throws SQLException {
        _ps.setBinaryStream(idx, value, length);
    }

    public void setCharacterStream(int idx, Reader value) throws SQLException {
        _ps.setCharacterStream(idx, value);
    }

    public void setCharacterStream(int idx, Reader value, int length) throws SQLException {
        _ps.setCharacterStream(idx, value, length);
    }

    public void setCharacterStream(int idx, Reader value, long length) throws SQLException {
        _ps.setCharacterStream(idx, value, length);
    }

    public void setNCharacterStream(int idx, Reader value) throws SQLException {
        _ps.setNCharacterStream(idx, value);
    }

    public void setNCharacterStream(int idx, Reader value, long length) throws SQLException {
        _ps.setNCharacterStream(idx, value, length);
    }

    /**
     * Package-private and never reassigned after the constructor; it is the same object
     * LCStatement received.
     */
    PreparedStatement _ps;
}
