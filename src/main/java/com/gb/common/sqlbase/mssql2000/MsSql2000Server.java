/*
 * Supplies the SQL Server dialect to the shared SqlServer base: the Microsoft JDBC driver name and
 * host:port URL, the driver properties, and SQL fragments for lock hints, row limits, dates,
 * bitwise AND and stored-procedure calls. Callers splice these strings into their own statements,
 * so the hint fragments keep their leading and trailing spaces. Identity lookups run on the
 * connection from getConnection(), so they must follow the insert on that same connection.
 */
package com.gb.common.sqlbase.mssql2000;

import com.gb.common.sqlbase.DatabaseConfig;
import com.gb.common.sqlbase.SqlServer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MsSql2000Server extends SqlServer{
	public MsSql2000Server(DatabaseConfig cfg) throws Exception {
		super(cfg);
	}

	public String getDriverClassName(){
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
	
	public String getUrl(){
		return "jdbc:sqlserver://"+_cfg.getHost()+":"+_cfg.getPort();
	}
	
	public String getName(){
		return "MS SQL 2000";
	}
	
	public void prepareConnectionProperties(){
		getConnectionProperties().put("password", _cfg.getPassword());
		getConnectionProperties().put("user", _cfg.getUser());
		// databaseName is left out when no base is configured. selectMethod gets the value of
		// getSelectMethod(), and the driver accepts "direct" or "cursor" for it.
		if(_cfg.getBase()!=null) getConnectionProperties().put("databaseName", _cfg.getBase());
		getConnectionProperties().put("selectMethod",getSelectMethod());
	}
	
	public String getDefaultSelectMethod(){
		return getDirectMethodName();
	}
	
	/**
	 * Metoda przetwarzania z uzyciem cursor
	 */
	public String getSelectMethodName(){
		return "cursor";
	}

	/*
	 * Metoda przetwarzania direct
	 */
	public String getDirectMethodName(){
		return "direct";
	}

	
	 public void addProgramNameConnectionProperties(String programName){
		 getConnectionProperties().put("applicationName",programName);
	 }
	 
	 
	 public int getIdentFieldValue() throws Exception{
		 Statement st = getConnection().getLowLevelConnection().createStatement();
		 try{
			 // @@identity is the last identity value generated in this session, in any scope. With
			 // no row the method returns -1, and closing the statement in finally also closes rs.
			 ResultSet rs = st.executeQuery("select @@identity");
			 int retv = -1;
			 if(rs.next())
			 {
				 retv = rs.getInt(1);
			 }
			 return retv;
		 }finally{
			 st.close();
		 }
	 }

	 public long getIdentFieldValueLong() throws Exception{
		 Statement st = getConnection().getLowLevelConnection().createStatement();
		 try{
			 ResultSet rs = st.executeQuery("select @@identity");
			 long retv = -1;
			 if(rs.next())
			 {
				 retv = rs.getLong(1);
			 }
			 return retv;
		 }finally{
			 st.close();
		 }
	 }
	 
	 public void closeConnection(Connection conn) throws Exception{
		 conn.close();
	 }
	 
	 public String getRowlockString(){
		 return " with(ROWLOCK) ";
	 }
	 
	 public String getNolockString(){
		 return " with(nolock) ";
	 }

	 /**
	  * Builds a T-SQL exec with positional markers: ("p", 3) gives "exec p ?,?,?", and 0 arguments
	  * gives "exec p " with no markers.
	  */
	 public String getExecStoreProcedureSql(String spname, int numarguments){
			StringBuffer sb = new StringBuffer(256);
			sb.append("exec ");
			sb.append(spname);
			sb.append(' ');
			for(int i=0;i<numarguments;i++){
				if(i!=0) sb.append(',');
				sb.append('?');
			}
			return sb.toString();
	 }

	 public int getServerType(){
		 return SERVERTYPE_MSSQL2000;
	 }
	 
	 public String getLimitRowResultSql(String sql, int maxrowcount)
	 {
		 // Only the first "SELECT " followed by a space is found, case-insensitively, and with
		 // none the SQL comes back unchanged. Example: ("select a from t", 10) gives "select  TOP
		 // 10 a from t".
		 int idx = sql.toUpperCase().indexOf("SELECT ");
		 if(idx==-1)  return sql;
		 sql = sql.substring(0,idx+7)+" TOP "+maxrowcount+" "+sql.substring(idx+7);
		 return sql;
	 }
	 
	 public String getUtcTimestampFunction(){
		 return "GETUTCDATE()";
	 }
	 
	    /**
	     * Zwraca string pozwalajacy na wywolanie procedury skladowanej ze wskazanym parametrem wyjsciowym typu CURSOR
	     */
	    public String getExecStoreProcedureSqlWithCursor(String spname, int numarguments){
	    	return getExecStoreProcedureSql(spname, numarguments);
	    }

	    public ResultSet getResultSetCursor(CallableStatement cs, int numarguments) throws SQLException{
	    	return cs.executeQuery();
	    }
	    
	    public String getDateAsString(){
	    	// Style 120 is yyyy-mm-dd hh:mi:ss, and VARCHAR(10) keeps only the yyyy-mm-dd part.
	    	return "CONVERT(VARCHAR(10),GETDATE(),120)";
	    }
	    
	    public String getDateDifference(String startDate){
		    return "DATEDIFF(d, "+startDate+", getdate())";
	    }
	    
	    public String getSqlCurrentDate(){
	    	return "GETDATE()";
	    }
	    
	    public String bitAndOperator(String op1,String op2)
	    {
	    	return op1+"&"+op2;
	    }
}
