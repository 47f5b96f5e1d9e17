/*
 * Reads the [Database] settings from the ini file, builds the matching SqlServer and connects it,
 * then creates a Person table. It inserts two rows through one prepared statement by changing its
 * parameters between runs and commits them. It finally reads the rows back ordered by Id and
 * prints each row as a JSON object with id and name keys.
 */
import com.gb.common.IniWork;
import com.gb.common.JsonTools;
import com.gb.common.sqlbase.DBPreparedStatement;
import com.gb.common.sqlbase.DatabaseConfig;
import com.gb.common.sqlbase.SqlServer;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Reads example.ini's [Database] section, stores two rows and prints them as JSON.
 * Run from the project root: java -cp "target/classes:target/lib/*" example/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DatabaseConfig cfg = new DatabaseConfig(new IniWork("example/example.ini"));
        SqlServer server = SqlServer.createSqlServer(cfg);
        // getStatement and getPreparedStatement are used only after connect has run.
        server.connect("example");

        server.getStatement().executeUpdate("CREATE TABLE Person (Id INT, Name VARCHAR(50))");
        DBPreparedStatement ps = server.getPreparedStatement("INSERT INTO Person (Id, Name) VALUES (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "Alice");
        ps.executeUpdate();
        // Bound parameters stay in force after executeUpdate, so both are set again for the second
        // row.
        ps.setInt(1, 2);
        ps.setString(2, "Bob");
        ps.executeUpdate();
        // Commit is needed before the rows count as stored: SqlServerTest shows that another
        // connection sees rows only after commit, and that rollback discards them.
        server.commit();

        Statement st = server.getStatement();
        ResultSet rs = st.executeQuery("SELECT Id, Name FROM Person ORDER BY Id");
        while (rs.next()) {
            System.out.println(JsonTools.getJSONObject("id", rs.getInt(1), "name", rs.getString(2)));
        }
        // The query statement is closed before the server that handed it out.
        st.close();
        server.close();
    }
}
