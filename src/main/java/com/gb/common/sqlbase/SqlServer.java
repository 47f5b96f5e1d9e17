/*
 * Abstract base for database-specific server classes. A subclass is chosen by its class name and
 * built reflectively from a DatabaseConfig. connect then either wraps a caller-supplied connection
 * or takes one from a c3p0 pool that every instance shares through a static pool manager. Each
 * instance holds one current connection and tracks at most one statement, and getStatement,
 * getPreparedStatement and getCallableStatement close any tracked statement before making a new
 * one. Pooled connections run with auto-commit off: commit and rollback clear the change flag, and
 * close throws after cleanup if that flag is still set. Dialect pieces such as URLs, SQL fragments
 * and procedure-call syntax come from the abstract methods.
 */
package com.gb.common.sqlbase;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SqlServer {
    static final Logger _logger = LoggerFactory.getLogger(SqlServer.class);
    /**
     * A single manager shared by all instances, so instances whose URL, user and password match
     * reuse the same pool.
     */
    static final SqlServerPoolManager xs_poolManager = new SqlServerPoolManager();

    public static final String SERVERTYPE_MSSQL2000_STR = "com.gb.common.sqlbase.mssql2000.MsSql2000Server";
    public static final String SERVERTYPE_MSSQL2005_STR = "com.gb.common.sqlbase.mssql2005.MsSql2005Server";
    public static final String SERVERTYPE_ORACLE_STR = "com.gb.common.sqlbase.oracle.OracleServer";

    public static String[] EXISTINGSERVERS = { SERVERTYPE_MSSQL2000_STR, SERVERTYPE_MSSQL2005_STR, SERVERTYPE_ORACLE_STR };

    public static final int SERVERTYPE_MSSQL2000 = 0;
    public static final int SERVERTYPE_MSSQL2005 = 2;
    public static final int SERVERTYPE_ORACLE = 4;

    /**
     * Ids accepted by getProcedureName and getExecStoreProcedureSql(int, int); each maps to one
     * stored procedure name, and any other value throws.
     */
    public static final int SSGETNEXTUNIQID = 0;

    public static final int SSINSERTNEWDEVICEUIN = 1;

    public static final int SSINSERTTABLEVARIABLE = 2;

    public static final int SSUPDATEORINSERTTABLEVARIABLE = 3;

    public static final int SSUPDATETABLEVARIABLE = 4;

    public static final int SSUPDATETABLEVARIABLEFLAG = 5;

    public static final int SSUPDATETABLEVARIABLENORETURN = 6;

    public static final int AP4SP_GETTVROWCOUNTS = 7;

    public static final int AP4SP_GETTVROWCOUNTSWITHFILTERFIELD = 8;

    public static final int AP4SP_GETTVROWCOUNTSTODOWNLOAD = 9;

    public static final int AP4SP_GETTVROWCOUNTSTODOWNLOADWITHFILTERFIELD = 10;

    public static final int AP4SP_GETTVGETDATA = 11;

    protected DatabaseConfig _cfg;
    Properties _sprop;

    /**
     * Set only by the factory overload that takes a connection; when it is non-null, connect wraps
     * it instead of using the pool.
     */
    private Connection _externalConnection = null;
    private boolean _isExternalConnection = false;
    /**
     * When false, close returns early and leaves a caller-supplied connection, its statement and
     * the change flag untouched.
     */
    private boolean _closeExternalConnectionOnClose = false;

    private LCConnection _conn = null;
    /**
     * The one statement this instance tracks; it is closed by the next tracked statement request
     * and by close.
     */
    Statement _statement = null;
    /**
     * SQL text of the tracked statement, used only in trace logs; it stays null for statements
     * from getStatement.
     */
    String _statementStr = null;

    boolean _changeMaded = false;

    /**
     * Null means unset, so getSelectMethod falls back to getDefaultSelectMethod.
     */
    String _selectMethod = null;

    /**
     * Fills only the driver field of a fresh config, so host, port and credentials keep
     * DatabaseConfig's defaults; those matter only if connect later uses the pool.
     */
    public static SqlServer createSqlServer(String driverName, Connection externalConnection, boolean closeExternalConnectionOnClose)
            throws Exception
    {
        DatabaseConfig cfg = new DatabaseConfig();
        cfg.setDriver(driverName);

        return createSqlServer(cfg, externalConnection, closeExternalConnectionOnClose);
    }

    /**
     * Создает сервер СУБД не устанавливая соединение с базой
     */
    public static SqlServer createSqlServer(DatabaseConfig cfg, Connection externalConnection, boolean closeExternalConnectionOnClose)
            throws Exception
    {
        // The subclass constructor runs here, so its JDBC driver is loaded even when an external
        // connection will be used.
        SqlServer ret = createSqlServer(cfg);

        // A null externalConnection leaves the instance on the pooled path in connect.
        ret._isExternalConnection = (externalConnection != null);
        ret._closeExternalConnectionOnClose = closeExternalConnectionOnClose;
        ret.setExternalConnection(externalConnection);
        return ret;
    }

    /**
     * Создает сервер СУБД не устанавливая соединение с базой
     */
    @SuppressWarnings({ "unchecked" })
    public static SqlServer createSqlServer(DatabaseConfig cfg) throws Exception {
        try {
            // getDriver must name a SqlServer subclass, such as one of the SERVERTYPE_*_STR
            // constants, that has a public constructor taking a DatabaseConfig.
            Class clazz = Class.forName(cfg.getDriver());
            Constructor constructor = clazz.getConstructor(new Class[] { DatabaseConfig.class });
            return (SqlServer) constructor.newInstance(new Object[] { cfg });
        } catch (InvocationTargetException ex) {
            throw new Exception("Unable to find required SQL server class: " + cfg.getDriver() + ". " + ex.getCause().getMessage());
        } catch (Exception ex) {
            throw new Exception("Unable to find required SQL server class: " + cfg.getDriver() + ". " + ex.getMessage());
        }
    }

    public static SqlServer createSqlServer(String hostname, String port, String username, String pwd, String dbName, String className)
            throws Exception
    {
        DatabaseConfig cfg = new DatabaseConfig();
        cfg.setHost(hostname);
        // A blank or non-numeric port leaves the config's default port, because the parse
        // exception is swallowed.
        try {
            cfg.setPort(Integer.parseInt(port));
        } catch (Exception ex) {
            // empty port is ok
        }
        cfg.setUser(username);
        cfg.setPassword(pwd);
        cfg.setBase(dbName);
        cfg.setDriver(className);
        return SqlServer.createSqlServer(cfg);
    }

    /**
     * getDriverClassName is called here, before the subclass's fields are initialized, so an
     * override must not depend on them.
     */
    protected SqlServer(DatabaseConfig cfg) throws Exception {
        _cfg = cfg;
        // Stays empty until prepareProperties replaces it during connect.
        _sprop = new Properties();
        try {
            Class.forName(getDriverClassName());
        } catch (Exception ex) {
            throw new Exception("Unable to load DB library for " + getDriverClassName());
        }
    }

    public abstract int getServerType();

    public abstract String getName();

    public abstract String getDriverClassName();

    public abstract void prepareConnectionProperties();

    public abstract void addProgramNameConnectionProperties(String programName);

    public abstract int getIdentFieldValue() throws Exception;

    public abstract long getIdentFieldValueLong() throws Exception;

    /**
     * Формирует и возвращает connection URL для данной СУБД
     */
    public abstract String getUrl();

    public abstract void closeConnection(Connection conn) throws Exception;

    public abstract String getRowlockString();

    public abstract String getNolockString();

    public abstract String getExecStoreProcedureSql(String storeProcedureName, int numParameters);

    public abstract String getLimitRowResultSql(String sql, int rowLimit);

    public abstract String getUtcTimestampFunction();

    public abstract String getExecStoreProcedureSqlWithCursor(String storeProcedureName, int numParameters);

    public abstract ResultSet getResultSetCursor(CallableStatement cs, int index) throws SQLException;

    public abstract String getDateAsString();

    public abstract String getDateDifference(String date);

    public abstract String getSqlCurrentDate();

    public abstract String bitAndOperator(String left, String right);

    /**
     * These dialect hooks throw unless a subclass overrides them.
     */
    public void convert2clientData(Object data, Object clientEnv, boolean convertEncoding) {
        throw new RuntimeException("convert2clientData not implemented");
    }

    public void convert2clientData(Object data, boolean convertEncoding, boolean flag, Object clientEnv) {
        throw new RuntimeException("convert2clientData not implemented");
    }

    public void convert2serverData(Object data, Object clientEnv) {
        throw new RuntimeException("convert2serverData not implemented");
    }

    public void convertClientDataToServerData(Object obj) {
        throw new RuntimeException("convertClientDataToServerData not implemented");
    }

    public String getDateTimeFunction(String expression) {
        throw new RuntimeException("getDateTimeFunction not implemented");
    }

    public String getDataFieldNameWithVerificationForWholeDateTime(String expression) {
        throw new RuntimeException("getDataFieldNameWithVerificationForWholeDateTime not implemented");
    }

    public String getLengthFunctionName() {
        throw new RuntimeException("getLengthFunctionName not implemented");
    }

    public String getCreateTmpTableSql4Report(Object tableName, Object fields, Object condition, Object orderBy) {
        throw new RuntimeException("getCreateTmpTableSql4Report not implemented");
    }

    public String getTemporaryTableName(String tableName, boolean forCreate) {
        throw new RuntimeException("getTemporaryTableName not implemented");
    }

    /**
     * Отдает ссылку на Properties в которых храниться текущие connection параметры
     */
    public Properties getConnectionProperties() {
        return _sprop;
    }

    @Override
    public String toString() {
        if (_cfg == null)
            return getName();
        return "SqlServer Addr=" + _cfg.getHost() + ":" + _cfg.getPort() + "/" + _cfg.getBase() + " User=" + _cfg.getUser();
    }

    /**
     * Подключается к БД
     */
    public synchronized void connect(String requesterInfo) throws SqlException {
        // The external connection is wrapped as it is: no URL is built, no pool is used, and
        // auto-commit stays as the caller set it.
        if (isExternalConnection()) {
            _logger.debug("Using external connection.");
            _conn = new LCConnection(getExternalConnection(), this);
            return;
        }
        String url;
        // An explicit URL from the config is used verbatim, so no connection properties are
        // appended and _sprop keeps its earlier content.
        if (_cfg.getUrl() != null && _cfg.getUrl().length() > 0) {
            url = _cfg.getUrl();
        } else {
            url = getUrl();
            _logger.debug("DB url before properties : {}", url);
            url = prepareProperties(url, requesterInfo);
        }
        _logger.debug("Connecting to : {}", url);
        try {
            // The full URL, including appended properties, is part of the pool key, so a
            // requesterInfo that changes the URL gets a separate pool.
            ComboPooledDataSource ds = xs_poolManager.findDataSource(url, this, _cfg);
            Connection tmpconn = ds.getConnection();
            _conn = new LCConnection(tmpconn, this);
            _logger.debug("Connected to : {}", url);
            // With auto-commit off, changes need commit or rollback, and close throws if
            // setChangeMaded(true) was never cleared.
            _conn.setAutoCommit(false);
        } catch (Exception ex) {
            _logger.error("Exception in DB connect : {}", ex, ex);
            throw new SqlException(SqlException.SQL_ERROR_UNABLE_TO_CONNECT, ex);
        }
    }
    
    /**
     * Rebuilds _sprop from scratch on each call, fills it, and appends every entry to the URL as
     * ;key=value.
     */
    String prepareProperties(String url, String requesterInfo) {
        // ready Properties
        _sprop = new Properties();
        
        // Config entries replace the subclass defaults from prepareConnectionProperties entirely
        // rather than adding to them.
        if (_cfg.getPropertyCount() == 0) {
            prepareConnectionProperties();
        } else {
            for (int i = 0; i < _cfg.getPropertyCount(); ++i) {
                DatabaseConfig.Entry e = _cfg.getProperty(i);
                _sprop.put(e.key, e.value);
            }
        }
        // The program-name hook runs after the config entries, so whatever it puts into _sprop is
        // appended too; a null requesterInfo skips it.
        if (requesterInfo != null) {
            addProgramNameConnectionProperties(requesterInfo);
        }
        // Properties extends Hashtable, so the pairs come out in hash order, not in the order they
        // were added.
        Enumeration<?> keys = _sprop.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = _sprop.getProperty(key);
            url = url + ";" + key + "=" + value;
        }
        return url;
    }

    /**
     * Возвращает statement позволяющий выполнять простые запросы Запрос содержащий данный объект обязательно должен быть завершен процедурой закрытия закрыт procedure closeStatement()) Обычно в секции finally
     */
    public synchronized Statement getStatement() throws SqlException {
        // Only one statement is tracked at a time, and closing it here also closes any ResultSet
        // the caller still holds from it.
        if (_statement != null) {
            _logger.trace("Previous statement is not closed. Statement = {}", _statementStr);
            closeStatementNoError();
        }
        _statementStr = null;
        // Unlike the methods below, no explicit not-connected check is made first.
        try {
            // Without a connection, the resulting NullPointerException is wrapped as
            // SQL_ERROR_INVALID_STATEMENT.
            _statement = getConnection().createStatement();
        } catch (Exception ex) {
            _statement = null;
            throw new SqlException(SqlException.SQL_ERROR_INVALID_STATEMENT, ex);
        }
        return _statement;
    }

    /**
     * Возвращает PreparedStatement
     */
    public synchronized DBPreparedStatement getPreparedStatement(String sql) throws SqlException {
        // Same one-statement rule as getStatement.
        if (_statement != null) {
            _logger.trace("Previous statement is not closed. Statement = {}," + _statementStr);
            closeStatementNoError();
        }
        if (getConnection() == null) {
            throw new SqlException(SqlException.SQL_ERROR_NOT_CONNECTED, "Not connected");
        }
        try {
            // The cast expects LCConnection.prepareStatement to return a DBPreparedStatement; any
            // other result fails the cast and is reported as SQL_ERROR_INVALID_STATEMENT.
            DBPreparedStatement ps = (DBPreparedStatement) getConnection().prepareStatement(sql);
            _statementStr = sql;
            // The raw wrapped statement is tracked, so closeStatement and closeStatementNoError
            // close the underlying JDBC object directly.
            _statement = ps._ps;
            return ps;
        } catch (Exception ex) {
            ex.printStackTrace();
            _statement = null;
            throw new SqlException(SqlException.SQL_ERROR_INVALID_STATEMENT, ex);
        }
    }

    /**
     * Возвращает CallableStatement
     */
    public CallableStatement getCallableStatement(String sql) throws SqlException {
        if (_statement != null) {
            _logger.trace("Previous statement is not closed. Statement = {}," + _statementStr);
            closeStatementNoError();
        }
        if (getConnection() == null) {
            throw new SqlException(SqlException.SQL_ERROR_NOT_CONNECTED, "Not connected");
        }
        try {
            CallableStatement cs = getConnection().prepareCall(sql);
            _statementStr = sql;
            _statement = cs;
            return cs;
        } catch (SQLException e) {
            _statement = null;
            throw new SqlException(SqlException.SQL_ERROR_INVALID_STATEMENT, e);
        }
    }

    /**
     * Возвращает CallableStatement c хранимой процедурой
     */
    public CallableStatement getCallableStatement(String storeProcedureName, int numParameters) throws SqlException {
        // The subclass builds the procedure-call SQL, and the statement is then tracked like any
        // other.
        return getCallableStatement(getExecStoreProcedureSql(storeProcedureName, numParameters));
    }

    private Connection getExternalConnection() {
        return _externalConnection;
    }

    private void setExternalConnection(Connection externalConnection) {
        _externalConnection = externalConnection;
    }

    /**
     * Возвращает CallableStatement c хранимой процедурой
     */
    public CallableStatement getCallableStatementWithCursor(String storeProcedureName, int numParameters) throws SqlException {
        // The returned statement is not stored in _statement, so neither later statement requests
        // nor close will close it; the caller must close it.
        try {
            return getConnection().prepareCall(getExecStoreProcedureSqlWithCursor(storeProcedureName, numParameters));
        } catch (SQLException e) {
            throw new SqlException(SqlException.SQL_ERROR_INVALID_STATEMENT, e);
        }
    }

    /**
     * Указывает, использовалось ли при создании объекта внешнее подключение.
     */
    public boolean isExternalConnection() {
        return _isExternalConnection;
    }

    // ====================== for statement
    // ==============================================================
    protected synchronized void closeStatement() throws SqlException {
        if (_statement == null) {
            return;
        }
        try {
            // Wrapper types are unwrapped so the underlying JDBC statement is closed directly.
            if (_statement instanceof DBPreparedStatement) {
                ((DBPreparedStatement) _statement)._ps.close();
            } else if (_statement instanceof LCStatement) {
                ((LCStatement) _statement)._st.close();
            } else if (_statement instanceof Statement) {
                _statement.close();
            } else {
                _statement.close();
            }
        } catch (SQLException ex) {
            throw new SqlException(SqlException.SQL_ERROR_UNABLE_TO_CLOSE_STATEMENT, ex);
        } finally {
            // The references are cleared even when close throws, so a failed close is not retried.
            _statement = null;
            _statementStr = null;
        }
    }

    /**
     * Просто закрывает statement подавляя все ошибки Вызывать лучше в finally. В этом случае Statementr гарантировано закроется
     */
    public void closeStatementNoError() {
        // Errors are swallowed, and both fields are cleared in every case.
        if (_statement != null) {
            try {
                _statement.close();
            } catch (SQLException ex) {
                // ignore
            }
        }
        _statement = null;
        _statementStr = null;
    }

    // ====================== for connection
    // ==============================================================
    public synchronized void close() throws SqlException {
        // A second close returns here, because the first one set _conn to null.
        if (getConnection() == null) {
            return;
        }
        if (isExternalConnection() && !_closeExternalConnectionOnClose) {
            _logger.debug("External connection in use and closeExternalConnectionOnClose = false. Close ignored");
            return;
        }

        try {
            // If the dialect-specific close throws, _conn and the tracked statement stay set.
            closeConnection(getConnection());
        } catch (Exception ex) {
            throw new SqlException(SqlException.SQL_ERROR_UNABLE_TO_CLOSE_CONNECTION, ex);
        }
        // Runs only after closeConnection has succeeded.
        if (_statement != null) {
            _logger.trace("Previous statement is not closed. Statement = {}", _statementStr);
            closeStatementNoError();
        }

        _conn = null;
        _statementStr = null;

        // The check comes after cleanup, so the connection is already released when this error is
        // thrown; the flag is not reset, but a later close returns early because _conn is null.
        if (getChangeMaded()) {
            throw new SqlException(SqlException.SQL_ERROR_CHANGES_NOT_COMMITED);
        }
    }

    /**
     * Callers set this after modifying data. commit and rollback clear it, and close refuses with
     * SQL_ERROR_CHANGES_NOT_COMMITED while it is set.
     */
    public void setChangeMaded(boolean flag) {
        _changeMaded = flag;
    }

    public boolean getChangeMaded() {
        return _changeMaded;
    }

    /**
     * Фиксирует транзакцию.
     */
    public synchronized void commit() throws SqlException {
        // Requires a prior connect; with _conn null this throws NullPointerException rather than
        // SqlException.
        try {
            _conn.commit();
            // The flag is cleared only when commit succeeds, so a failed commit still makes close
            // throw.
            setChangeMaded(false);
        } catch (SQLException ex) {
            throw new SqlException(SqlException.SQL_ERROR_COMMIT_ERROR, ex);
        }
    }

    /**
     * Откатывает транзакцию.
     */
    public synchronized void rollback() throws SqlException {
        try {
            _conn.rollback();
            setChangeMaded(false);
        } catch (SQLException ex) {
            throw new SqlException(SqlException.SQL_ERROR_ROLLBACK_ERROR, ex);
        }
    }

    public LCConnection getConnection() {
        return _conn;
    }

    /**
     * Возвращает название типа SQL по его коду из java.sql.Types.
     */
    public String getSqlTypeString(int type) {
        // Scans java.sql.Types by reflection: 4 gives INTEGER and 12 gives VARCHAR, while an
        // unknown code such as 9999 gives Type_9999.
        Field[] list = Types.class.getDeclaredFields();
        try {
            for (int i = 0; i < list.length; ++i) {
                if (list[i].getType() != Integer.TYPE) {
                    continue;
                }
                if (!Modifier.isStatic(list[i].getModifiers())) {
                    continue;
                }
                int val = ((Integer) list[i].get(null)).intValue();
                if (val == type) {
                    return list[i].getName();
                }
            }
            // Having no match lands in the same catch as a reflection failure, which produces the
            // fallback name.
            throw new Exception("");
        } catch (Exception ex) {
            return "Type_" + type;
        }
    }

    /**
     * The names are fixed strings, and some differ from the constant names (id 10 maps to
     * SStvGetRowCountsToDlWithFlrFld), so add both a constant and a case for a new procedure.
     */
    public String getProcedureName(int id) {
        switch (id) {
        case SSGETNEXTUNIQID:
            return "SSGetNextUniqId";
        case SSINSERTNEWDEVICEUIN:
            return "SSInsertNewDeviceUin";
        case SSINSERTTABLEVARIABLE:
            return "SSInsertTableVariable";
        case SSUPDATEORINSERTTABLEVARIABLE:
            return "SSUpdateOrInsertTableVariable";
        case SSUPDATETABLEVARIABLE:
            return "SSUpdateTableVariable";
        case SSUPDATETABLEVARIABLEFLAG:
            return "SSUpdateTableVariableFlag";
        case SSUPDATETABLEVARIABLENORETURN:
            return "SSUpdateTableVariableNoReturn";
        case AP4SP_GETTVROWCOUNTS:
            return "SStvGetRowCounts";
        case AP4SP_GETTVROWCOUNTSWITHFILTERFIELD:
            return "SStvGetRowCountWithFilterField";
        case AP4SP_GETTVROWCOUNTSTODOWNLOAD:
            return "SStvGetRowCountsToDownload";
        case AP4SP_GETTVROWCOUNTSTODOWNLOADWITHFILTERFIELD:
            return "SStvGetRowCountsToDlWithFlrFld";
        case AP4SP_GETTVGETDATA:
            return "SStvGetData";
        default:
            throw new RuntimeException("Invalid Procedure ID: " + id);
        }
    }

    /**
     * Отсекает префикс до первой точки из поля возвращаемого serverом sys
     */
    public static String prepareSysFieldName(String name) {
        // For example, dbo.Name gives Name, a.b.c gives b.c and Name stays Name; a null name
        // throws NullPointerException.
        int idx = name.indexOf('.');
        if (idx == -1) {
            return name;
        } else {
            return name.substring(idx + 1);
        }
    }

    public String getExecStoreProcedureSql(int spnameId, int numarguments) {
        // An unknown id throws from getProcedureName before any SQL is built.
        return getExecStoreProcedureSql(getProcedureName(spnameId), numarguments);
    }

    public String getSelectMethod() {
        // An explicitly set empty string is returned as it is, not replaced by the default.
        if (_selectMethod == null) {
            return getDefaultSelectMethod();
        }
        return _selectMethod;
    }

    /**
     * Задает метод доступа.
     */
    public void setSelectMethod(String method) {
        _selectMethod = method;
    }

    /**
     * Отдает метод доступа принятый для данной СУБД как метод который пошлется по умолчанию.
     */
    public String getDefaultSelectMethod() {
        // The base default is empty, and subclasses may override it.
        return "";
    }

    public String getSelectMethodName() {
        return "";
    }

    public String getDirectMethodName() {
        return "";
    }
}
