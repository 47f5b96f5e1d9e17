/*
 * Checks SqlServer and DatabaseConfig for the MS SQL and Oracle dialects. The tests cover reading
 * the config from an ini file and writing it back, building URLs for each driver, dialect-specific
 * SQL text, and statements, prepared and callable statements and transactions on live connections.
 * connect builds a config with only a driver and a URL and opens it under the name test; column
 * collects the first column of a query as strings. The in-memory databases live on after their
 * last connection closes (DB_CLOSE_DELAY=-1), so two servers on one URL share the same tables.
 */
package com.gb.common.sqlbase;

import static org.junit.jupiter.api.Assertions.*;

import com.gb.common.IniWork;
import com.gb.common.PWDUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * These tests run against H2 in memory, named by the config's Url, in place of MS SQL and Oracle servers.
 */
@Timeout(60)
class SqlServerTest {
    static final String MSSQL = SqlServer.SERVERTYPE_MSSQL2005_STR;
    static final String ORACLE = SqlServer.SERVERTYPE_ORACLE_STR;

    static SqlServer connect(String driver, String url) throws Exception {
        DatabaseConfig cfg = new DatabaseConfig();
        cfg.setDriver(driver);
        cfg.setUrl(url);
        SqlServer server = SqlServer.createSqlServer(cfg);
        server.connect("test");
        return server;
    }

    static List<String> column(SqlServer server, String sql) throws Exception {
        ResultSet rs = server.getStatement().executeQuery(sql);
        List<String> ret = new ArrayList<String>();
        while (rs.next()) ret.add(rs.getString(1));
        return ret;
    }

    @Test
    void configFromIniAndBack(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("db.ini");
        Files.writeString(ini, "[Database]\nDriver=" + MSSQL + "\nHost=db\nPort=1433\nUser=u\nPassword=" + PWDUtils.obfuscate("s3 cret")
                + "\nMaxPoolSize=7\nProperty0=a = b=c\nProperty1=flag\nProperty3=lost\n");
        DatabaseConfig cfg = new DatabaseConfig(new IniWork(ini.toString()));
        assertEquals("s3 cret", cfg.getPassword());
        assertEquals(7, cfg.getMaxPoolSize());
        // Not set in the file, so the default of 10000 applies.
        assertEquals(10000, cfg.getPoolAcquireTimeout());
        assertEquals(2, cfg.getPropertyCount());
        assertEquals("b=c", cfg.getProperty(0).getValue());
        assertEquals("flag", cfg.getProperty(1).getKey());

        Properties written = new Properties();
        cfg.setProperties(written);
        // Writing the config out and reading it back must give equal Properties, so every key
        // written is also read.
        IniWork.saveProperties(written, dir.resolve("out.ini").toString());
        Properties reread = new Properties();
        new DatabaseConfig(new IniWork(dir.resolve("out.ini").toString(), true)).setProperties(reread);
        assertEquals(written, reread);

        // A password without the marker is used as it is.
        Files.writeString(ini, "[Database]\nPassword=plain\n");
        assertEquals("plain", new DatabaseConfig(new IniWork(ini.toString())).getPassword());
    }

    @Test
    void createServersAndUrls() throws Exception {
        SqlServer ms = SqlServer.createSqlServer("db", "1433", "u", "p", "main", SqlServer.SERVERTYPE_MSSQL2000_STR);
        // prepareProperties appends user, password, databaseName, selectMethod and applicationName
        // (the name given here) after semicolons; comparing sets ignores their order.
        String url = ms.prepareProperties(ms.getUrl(), "test");
        assertTrue(url.startsWith("jdbc:sqlserver://db:1433;"), url);
        assertEquals(Set.of("user=u", "password=p", "databaseName=main", "selectMethod=direct", "applicationName=test"),
                Set.of(url.substring(url.indexOf(';') + 1).split(";")));
        // An empty port string puts -1 in the URL.
        assertEquals("jdbc:sqlserver://db:-1", SqlServer.createSqlServer("db", "", "u", "p", "main", MSSQL).getUrl());

        DatabaseConfig cfg = new DatabaseConfig();
        cfg.setDriver(ORACLE);
        cfg.setHost("ora");
        cfg.setPort(1521);
        // The value of the sid entry follows host:port, giving the thin driver form
        // //ora:1521/ORCL.
        cfg.addProperty(new DatabaseConfig.Entry("sid=/ORCL"));
        assertEquals("jdbc:oracle:thin:@//ora:1521/ORCL", SqlServer.createSqlServer(cfg).getUrl());

        // An unknown driver class fails, and the message names that class.
        Exception e = assertThrows(Exception.class, () -> SqlServer.createSqlServer("db", "1", "u", "p", "b", "com.example.NoServer"));
        assertTrue(e.getMessage().contains("com.example.NoServer"));
    }

    @Test
    void dialectSql() throws Exception {
        // Servers created with no connection are used here only to produce SQL text.
        SqlServer ms = SqlServer.createSqlServer(MSSQL, null, false);
        SqlServer ora = SqlServer.createSqlServer(ORACLE, null, false);
        // MS SQL limits rows by inserting TOP n after select, which leaves the double space.
        assertEquals("select  TOP 5 a from t", ms.getLimitRowResultSql("select a from t", 5));
        assertEquals("exec p ?,?", ms.getExecStoreProcedureSql("p", 2));
        // With zero parameters, exec keeps its trailing space and no placeholders follow.
        assertEquals("exec SSGetNextUniqId ", ms.getExecStoreProcedureSqlWithCursor(ms.getProcedureName(SqlServer.SSGETNEXTUNIQID), 0));
        // The cursor form adds one more placeholder to those of the parameters, so 2 parameters
        // give three.
        assertEquals("{call p(?,?,?)}", ora.getExecStoreProcedureSqlWithCursor("p", 2));
        assertEquals("{call ap4sp_UpdateOrInsertTV()}", ora.getExecStoreProcedureSql(SqlServer.SSUPDATEORINSERTTABLEVARIABLE, 0));
        assertEquals("ap4sp_UpdateTableVariableNR", ora.getProcedureName(SqlServer.SSUPDATETABLEVARIABLENORETURN));
        assertEquals("SStvGetData", ora.getProcedureName(SqlServer.AP4SP_GETTVGETDATA));
        // A procedure code the dialect does not know, such as 99, throws.
        assertThrows(RuntimeException.class, () -> ms.getProcedureName(99));
        assertEquals("a&b", ms.bitAndOperator("a", "b"));
        assertEquals("bitand(a,b)", ora.bitAndOperator("a", "b"));
        assertEquals("INTEGER", ms.getSqlTypeString(4));
        // Type code 4 is java.sql.Types.INTEGER; an unknown code gives Type_ followed by the
        // number.
        assertEquals("Type_9999", ms.getSqlTypeString(9999));
        // Only the part up to the first dot is removed.
        assertEquals("b.c", SqlServer.prepareSysFieldName("a.b.c"));
    }

    @Test
    void statementsAndTransactionsThroughThePool() throws Exception {
        String url = "jdbc:h2:mem:tx;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        // Two servers on one URL act as two sessions, so b sees only what a has committed.
        SqlServer a = connect(MSSQL, url);
        SqlServer b = connect(MSSQL, url);
        a.getStatement().executeUpdate("CREATE TABLE T (Id INT, Name VARCHAR(10))");
        a.getStatement().executeUpdate("INSERT INTO T VALUES (1, 'ABC')");
        a.setChangeMaded(true);
        a.commit();
        // ABC was stored as abc: the SQL of a plain statement is lowercased, literals included.
        // The prepared insert below binds XY as a parameter, and it keeps its case.
        assertEquals(List.of("abc"), column(b, "SELECT Name FROM T ORDER BY Id"));

        DBPreparedStatement ps = a.getPreparedStatement("INSERT INTO T VALUES (?, ?)");
        ps.setInt(1, 2);
        ps.setString(2, "XY");
        ps.executeUpdate();
        // Rollback discards the uncommitted row 2, so b still sees only abc.
        a.rollback();
        assertEquals(List.of("abc"), column(b, "SELECT Name FROM T ORDER BY Id"));
        ps = a.getPreparedStatement("INSERT INTO T VALUES (?, ?)");
        ps.setInt(1, 3);
        ps.setString(2, "XY");
        ps.executeUpdate();
        a.commit();
        assertEquals(List.of("abc", "XY"), column(b, "SELECT Name FROM T ORDER BY Id"));

        a.setChangeMaded(true);
        // While the change flag is set, close refuses with SQL_ERROR_CHANGES_NOT_COMMITED.
        assertEquals(SqlException.SQL_ERROR_CHANGES_NOT_COMMITED, assertThrows(SqlException.class, a::close).getErrorCode());

        Connection ext = DriverManager.getConnection(url);
        // A server built on an existing connection uses it but does not close it, so the caller
        // closes ext at the end.
        SqlServer x = SqlServer.createSqlServer(MSSQL, ext, false);
        x.connect("test");
        assertEquals(List.of("abc", "XY"), column(x, "SELECT Name FROM T ORDER BY Id"));
        x.close();
        assertFalse(ext.isClosed());
        ext.close();
    }

    @Test
    void oracleCallsAndRowLimit() throws Exception {
        SqlServer o = connect(ORACLE, "jdbc:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1");
        // The alias is created on the low-level connection, so the quoted Java method name is not
        // lowercased.
        o.getConnection().getLowLevelConnection().createStatement().execute("CREATE ALIAS ADD_UP FOR 'java.lang.Math.addExact(int, int)'");
        // In the Oracle dialect this becomes a {call ADD_UP(?,?)} escape, and H2 returns the
        // function result as a one-row result set.
        CallableStatement cs = o.getCallableStatement("ADD_UP", 2);
        cs.setInt(1, 2);
        cs.setInt(2, 3);
        ResultSet rs = cs.executeQuery();
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));

        o.getStatement().executeUpdate("CREATE TABLE N (V INT)");
        o.getStatement().executeUpdate("INSERT INTO N VALUES (3), (1), (2)");
        // Of the values 1, 2 and 3, the row-limited query must return only the first two in order.
        assertEquals(List.of("1", "2"), column(o, o.getLimitRowResultSql("SELECT V FROM N ORDER BY V", 2)));

        SqlException e = assertThrows(SqlException.class, () -> o.getCallableStatement("NO_SUCH_PROC", 0));
        // A missing procedure fails with the invalid-statement code and the external-database
        // vendor, and the driver's SQLState 90022 is passed through.
        assertEquals(SqlException.SQL_ERROR_INVALID_STATEMENT, e.getErrorCode());
        assertEquals(SqlException.SQL_VENDOR_EXTERNALDB, e.getVendor());
        assertEquals("90022", e.getState());
        // Rollback first, so that nothing is pending when close runs.
        o.rollback();
        o.close();
    }
}
