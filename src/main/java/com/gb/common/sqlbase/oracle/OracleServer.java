/*
 * Gives the shared SqlServer base the Oracle dialect: the thin-driver URL, user and password
 * properties, JDBC call escapes, ROWNUM row limits, SYSDATE-based dates and BITAND. Lock hints
 * come back empty, so SQL built with them runs with no hint on Oracle. Procedures returning a
 * cursor take one extra placeholder from getExecStoreProcedureSqlWithCursor, which
 * getResultSetCursor then registers and reads.
 */
package com.gb.common.sqlbase.oracle;

import com.gb.common.sqlbase.DatabaseConfig;
import com.gb.common.sqlbase.SqlServer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleServer extends SqlServer {
	public OracleServer(DatabaseConfig cfg) throws Exception {
		super(cfg);
	}

	public String getDriverClassName() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	public String getUrl() {
		String sid = getSid();
		String url = "jdbc:oracle:thin:@//" + _cfg.getHost() + ":" + _cfg.getPort();
		// With a SID property, its value is appended to the host:port string exactly as stored.
		// Without one, the URL stops at the port.
		if (sid != null)
			url += sid;
		return url;
	}

	String getSid() {
		// Scans the config properties in order and returns the first whose key equals SID in any
		// case, or null.
		for (int i = 0; i < _cfg.getPropertyCount(); i++) {
			DatabaseConfig.Entry e = _cfg.getProperty(i);
			if (e.getKey().equalsIgnoreCase("SID"))
				return e.getValue();
		}
		return null;
	}

	public void prepareConnectionProperties() {
		getConnectionProperties().put("password", _cfg.getPassword());
		getConnectionProperties().put("user", _cfg.getUser());
	}

	public String getExecStoreProcedureSql(String spname, int numarguments) {
		StringBuffer sb = new StringBuffer(256);
		// JDBC escape syntax: ("p", 2) gives "{call p(?,?)}", and 0 arguments gives "{call p()}".
		sb.append("{call ");
		sb.append(spname);
		sb.append('(');
		for (int i = 0; i < numarguments; i++) {
			if (i != 0)
				sb.append(',');
			sb.append('?');
		}
		sb.append(")}");
		return sb.toString();
	}

	public int getIdentFieldValue() throws Exception {
		Statement st = getConnection().getLowLevelConnection().createStatement();
		try {
			// Reads the identity through a database function instead of @@identity, and returns -1
			// when no row comes back.
			ResultSet rs = st.executeQuery("select sqlserver_utilities.getIdentity() from dual");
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
		Statement st = getConnection().getLowLevelConnection().createStatement();
		try {
			ResultSet rs = st.executeQuery("select sqlserver_utilities.getIdentity() from dual");
			long retv = -1;
			if (rs.next()) {
				retv = rs.getLong(1);
			}
			return retv;
		} finally {
			st.close();
		}
	}

	public String getName() {
		return "Oracle";
	}

	/**
	 * The update-or-insert and the no-return update ids map to Oracle procedures. All other ids
	 * fall back to the base names.
	 */
	public String getProcedureName(int id) {
		switch (id) {
			case SSUPDATEORINSERTTABLEVARIABLE:
				return "ap4sp_UpdateOrInsertTV";
			case SSUPDATETABLEVARIABLENORETURN:
				return "ap4sp_UpdateTableVariableNR";
		}
		return super.getProcedureName(id);
	}

	public String getRowlockString() {
		return "";
	}

	public String getNolockString() {
		return "";
	}

	public void addProgramNameConnectionProperties(String programName) {
		//Tutaj nie ma nic do dodawania
	}

	public void closeConnection(Connection conn) throws Exception {
		conn.close();
	}

	public int getServerType() {
		return SERVERTYPE_ORACLE;
	}

	public String getLimitRowResultSql(String sql, int maxrowcount) {
		// Wraps the query as a subquery so ROWNUM limits the final rows: ("select a from t", 10)
		// gives "SELECT * FROM ( select a from t ) WHERE ROWNUM <= 10".
		return "SELECT * FROM ( " + sql + " ) WHERE ROWNUM <= " + maxrowcount;
	}

	public String getUtcTimestampFunction() {
		return "SYS_EXTRACT_UTC(SYSTIMESTAMP)";
	}

	public String getExecStoreProcedureSqlWithCursor(String spname, int numarguments) {
		return getExecStoreProcedureSql(spname, numarguments + 1);
	}

	public ResultSet getResultSetCursor(CallableStatement cs, int numarguments) throws SQLException {
		// The cursor is read from index numarguments, which must be the trailing placeholder added
		// by getExecStoreProcedureSqlWithCursor. For 2 inputs the SQL is "{call p(?,?,?)}" and the
		// index is 3.
		cs.registerOutParameter(numarguments, oracle.jdbc.OracleTypes.CURSOR);
		cs.executeQuery();
		return (ResultSet) cs.getObject(numarguments);
	}

	public String getDateAsString() {
		return "CAST(sysdate as VARCHAR2(10))";
	}

	public String getDateDifference(String startDate) {
		return "(" + startDate + "-to_char(SYSDATE))";
	}

	public String getSqlCurrentDate() {
		return "SYSDATE";
	}

	public String bitAndOperator(String op1, String op2) {
		// Oracle has no & operator for numbers, so the AND goes through the BITAND function.
		return "bitand(" + op1 + "," + op2 + ")";
	}

}
