/*
 * A SQLException subclass that keeps its own error code, vendor flag, SQL state and message in
 * private fields. It overrides getErrorCode and getMessage to return those fields instead of
 * values passed to the superclass. Vendor is SQL_VENDOR_GB unless the exception wraps a
 * java.sql.SQLException.
 */
package com.gb.common.sqlbase;

import java.sql.SQLException;

public class SqlException extends SQLException {

    public SqlException(int errorCode) {
        // init runs first, so the state and message start empty and the vendor starts as GB before
        // the code is set.
        init();
        _errorCode = errorCode;
    }

    /**
     * ex must not be null, because getMessage is called on it. Only SQLException causes copy their
     * state and switch the vendor to EXTERNALDB.
     */
    public SqlException(int errorCode, Exception ex) {
        this(errorCode,ex.getMessage());
        if (ex instanceof SQLException) {
            _state = ((SQLException)ex).getSQLState();
            _vendor = SQL_VENDOR_EXTERNALDB;
        }
    }

    public SqlException(int errorCode, String message) {
        init();
        _errorCode = errorCode;
        _message = message;
    }

    public String getState() { return _state; }
    public void setState(String val) { _state = val; }
    public int getErrorCode() { return _errorCode; }
    public void setErrorCode(int val) { _errorCode = val; }
    public int getVendor() { return _vendor; }
    public void setVendor(int val) { _vendor = val; }
    public String getMessage() { return _message; }
    public void setMessage(String val) { _message = val; }

    /**
     * Every constructor overwrites the code after this, so SQL_ERROR_NOERROR remains only after a
     * later explicit call to init.
     */
    public void init() {
        _state = "";
        _errorCode = SQL_ERROR_NOERROR;
        _vendor = SQL_VENDOR_GB;
        _message = "";
    }

    /**
     * For example, code 1 with message "x" gives "com.gb.common.sqlbase.SqlException 1: x".
     */
    public String toString() { return getClass().getName() + " " + _errorCode + ": " + _message; }

    public static final int SQL_VENDOR_GB = 0;
    public static final int SQL_VENDOR_EXTERNALDB = 1;

    private String _state;
    private int _errorCode;
    private int _vendor;
    private String _message;

    public static final int SQL_ERROR_NOERROR = -1;

    public static final int SQL_ERROR_UNABLE_TO_CONNECT = 1;
    public static final int SQL_ERROR_PREVSTATEMENT_NOT_CLOSED = 2;
    public static final int SQL_ERROR_INVALID_STATEMENT = 3;
    public static final int SQL_ERROR_STATEMENT_ALREADY_CLOSED = 4;
    public static final int SQL_ERROR_UNABLE_TO_CLOSE_STATEMENT = 5;
    public static final int SQL_ERROR_UNABLE_TO_CLOSE_CONNECTION = 6;
    public static final int SQL_ERROR_STATEMENT_NOT_CLOSED = 7;
    public static final int SQL_ERROR_CHANGES_NOT_COMMITED = 8;
    public static final int SQL_ERROR_COMMIT_ERROR = 9;
    public static final int SQL_ERROR_ROLLBACK_ERROR = 10;
    public static final int SQL_ERROR_NOT_CONNECTED = 11;
}
