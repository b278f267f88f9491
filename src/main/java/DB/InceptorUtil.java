package DB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

//class including some useful methods is connecting to Inceptor DB
//1.该工具类所有函数均为静态函数，可以直接调用
//2.调用Connect（）函数进行连接数据库
//3.使用ExecuteSql()函数执行SQL语句，其中可以使用字符串数组向配置好的SQL语句中填充字符串
//4.使用CloseConnect()函数关闭数据库。
public class InceptorUtil {
    private static String driverName = "org.apache.hive.jdbc.HiveDriver";
    private static Connection connection = null;
    //jdbc url---->to be set in users program
    public static String jdbcURL = "jdbc:hive2://tdh-1.example:10000";

    //get connection to inceptor DB
    @org.junit.Test
    public static void Connect() throws Exception {
        // Loads the Hive driver so DriverManager can resolve the jdbc:hive2 URL. A second call
        // replaces the field without closing the old connection.
        Class.forName(driverName);
        //user
        String user = "admin";
        //password
        String password = "<password>";
        //get connection to jdbc
        connection = DriverManager.getConnection(jdbcURL, user, password);
        System.out.println("inceptor connected");
    }

    //execute sql,false if it failed
    public static boolean ExecuteSql(String sql, String[] params) {
        try {
            // params must not be null. An empty array runs the SQL as a plain Statement, so "?"
            // placeholders work only when values are given.
            int paramLength = params.length;
            if (paramLength > 0) {
                PreparedStatement pStatement;
                //insert executor sql
                pStatement = connection.prepareStatement(sql);
                for (int i = 0; i < paramLength; i++) {
                    // JDBC parameter indexes start at 1, and every value is bound as a string.
                    pStatement.setString(i + 1, params[i]);
                }
                pStatement.execute();
            } else {
                //insert executor sql
                Statement stmt = connection.createStatement();
                stmt.execute(sql);
            }
            // true only means no SQLException was thrown; it says nothing about how many rows were
            // affected.
            return true;

        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    //close connect
    public static void CloseConnect() {
        try {
            // Connect must have run first.
            connection.close();
            System.out.println("inceptor connect closed!");
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }
}
