/*
 * Gives the shared SqlServer base the SQL Server 2005 dialect: Microsoft JDBC driver settings and
 * T-SQL fragments for lock hints, row limits, dates, bitwise AND and procedure calls. Fragments
 * are plain strings for callers to splice into SQL, hence the padding spaces around the hints.
 * Identity reads use a statement on getConnection(), the same session as the preceding insert.
 */
package com.gb.common.sqlbase.mssql2005;

import com.gb.common.sqlbase.DatabaseConfig;
import com.gb.common.sqlbase.SqlServer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MsSql2005Server extends SqlServer {
	public MsSql2005Server(DatabaseConfig cfg) throws Exception {
		super(cfg);
	}

	public String getDriverClassName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	public String getUrl() {
		return "jdbc:sqlserver://" + _cfg.getHost() + ":" + _cfg.getPort();
	}

	public String getName() {
		return "MS SQL 2005";
	}

	public void prepareConnectionProperties() {
		getConnectionProperties().put("password", _cfg.getPassword());
		getConnectionProperties().put("user", _cfg.getUser());
		if (_cfg.getBase() != null)
			getConnectionProperties().put("databaseName", _cfg.getBase());
		// selectMethod is filled from getSelectMethod(), and "direct" and "cursor", named below,
		// are the values the driver takes.
		getConnectionProperties().put("selectMethod", getSelectMethod());
	}

	/**
	 * Metoda domyślna
	 */
	public String getDefaultSelectMethod() {
		return getDirectMethodName();
	}

	public String getSelectMethodName() {
		return "cursor";
	}

	public String getDirectMethodName() {
		return "direct";
	}

	public void addProgramNameConnectionProperties(String programName) {
		getConnectionProperties().put("applicationName", programName);
	}

	public int getIdentFieldValue() throws Exception {
		Statement st = getConnection().getLowLevelConnection().createStatement();
		try {
			ResultSet rs = st.executeQuery("select @@identity");
			int retv = -1;
			if (rs.next()) {
				retv = rs.getInt(1);
			}
			return retv;
		} finally {
			st.close();
		}
	}

	public long getIdentFieldValueLong() throws Exception {
		// Same lookup as getIdentFieldValue but read as long, for identity values past the int
		// range; it returns -1 when no row comes back.
		Statement st = getConnection().getLowLevelConnection().createStatement();
		try {
			ResultSet rs = st.executeQuery("select @@identity");
			long retv = -1;
			if (rs.next()) {
				retv = rs.getLong(1);
			}
			return retv;
		} finally {
			st.close();
		}
	}

	public void closeConnection(Connection conn) throws Exception {
		conn.close();
	}

	public String getRowlockString() {
		return " with(ROWLOCK) ";
	}

	public String getNolockString() {
		return " with(nolock) ";
	}

	public String getExecStoreProcedureSql(String spname, int numarguments) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("exec ");
		sb.append(spname);
		sb.append(' ');
		for (int i = 0; i < numarguments; i++) {
			if (i != 0)
				sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	public int getServerType() {
		return SERVERTYPE_MSSQL2005;
	}

	public String getLimitRowResultSql(String sql, int maxrowcount) {
		int idx = sql.toUpperCase().indexOf("SELECT ");
		if (idx == -1)
			return sql;
		// Puts TOP n right after the first "SELECT " found case-insensitively, e.g. ("SELECT *
		// FROM t", 5) becomes "SELECT  TOP 5 * FROM t". SQL without "SELECT " is returned as is.
		sql = sql.substring(0, idx + 7) + " TOP " + maxrowcount + " " + sql.substring(idx + 7);
		return sql;
	}

	public String getUtcTimestampFunction() {
		return "GETUTCDATE()";
	}

	/**
	 * Zwraca string pozwalajacy na wywolanie procedury skladowanej ze wskazanym parametrem wyjsciowym typu CURSOR
	 */
	public String getExecStoreProcedureSqlWithCursor(String spname, int numarguments) {
		return getExecStoreProcedureSql(spname, numarguments);
	}

	/**
	 * SQL Server returns the procedure's rows as an ordinary result set, so numarguments is not
	 * needed and no out parameter is registered.
	 */
	public ResultSet getResultSetCursor(CallableStatement cs, int numarguments) throws SQLException {
		return cs.executeQuery();
	}

	public String getDateAsString() {
		return "CONVERT(VARCHAR(10),GETDATE(),120)";
	}

	public String getDateDifference(String startDate) {
		// DATEDIFF with d counts midnight boundaries from startDate to now, so yesterday 23:59
		// gives 1. startDate goes in verbatim, as a column or a quoted literal.
		return "DATEDIFF(d, " + startDate + ", getdate())";
	}

	public String getSqlCurrentDate() {
		return "GETDATE()";
	}

	public String bitAndOperator(String op1, String op2) {
		return op1 + "&" + op2;
	}

}
