package DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.LocalInceptor;

public class InceptorUtilTest {
    @BeforeClass
    public static void connect() throws Exception {
        // jdbcURL has to be set before Connect, which connects to it.
        InceptorUtil.jdbcURL = LocalInceptor.start();
        InceptorUtil.Connect();
        InceptorUtil.ExecuteSql("create table files (path varchar(100), url varchar(100))", new String[0]);
    }

    @AfterClass
    public static void close() {
        InceptorUtil.CloseConnect();
    }

    //rows as the server holds them, read through H2
    private static String rows() throws SQLException {
        StringBuilder rows = new StringBuilder();
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:inceptor");
             ResultSet result = h2.createStatement().executeQuery("select path, url from files order by path")) {
            while (result.next()) {
                rows.append(result.getString(1)).append(',').append(result.getString(2)).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void executeSqlWithAndWithoutParams() throws Exception {
        assertTrue(InceptorUtil.ExecuteSql("insert into files values (?, ?)", new String[]{"/tmp/a.txt", "/hs/a"}));
        assertTrue(InceptorUtil.ExecuteSql("insert into files values ('/tmp/b.txt', '/hs/b')", new String[0]));
        // Sorting by path puts the a row ahead of the b row.
        assertEquals("/tmp/a.txt,/hs/a;/tmp/b.txt,/hs/b;", rows());
    }

    @Test
    public void sqlErrorIsPrintedNotThrown() throws Exception {
        // The rows read just before serve as the baseline, so the check holds whatever the other
        // test has already inserted.
        String before = rows();
        assertFalse(InceptorUtil.ExecuteSql("insert into files select * from missing", new String[0]));
        assertEquals(before, rows());
    }
}
