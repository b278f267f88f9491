/*
 * Answers the Hive JDBC driver's Thrift calls through a dynamic proxy whose answer method runs
 * each statement on one shared in-memory H2 connection and turns SQL errors into an error status.
 */
package stubs;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.hive.org.apache.thrift.server.TServer;
import org.apache.hive.org.apache.thrift.server.TThreadPoolServer;
import org.apache.hive.org.apache.thrift.transport.TServerSocket;
import org.apache.hive.service.rpc.thrift.*;

//stand-in for Transwarp Inceptor, the server that InceptorUtil talks to:
//a HiveServer2 Thrift endpoint on a free loopback port that runs each statement
//on an in-memory H2 database (jdbc:h2:mem:inceptor, kept open for the JVM's life).
//only the calls the Hive JDBC driver makes for InceptorUtil are served; the sign-in is not rebuilt (auth=noSasl).
public class LocalInceptor {
    private static Connection h2;

    //start serving from a daemon thread, return the url for InceptorUtil.jdbcURL
    public static String start() throws Exception {
        h2 = DriverManager.getConnection("jdbc:h2:mem:inceptor;DB_CLOSE_DELAY=-1");
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        TCLIService.Iface service = (TCLIService.Iface) Proxy.newProxyInstance(TCLIService.Iface.class.getClassLoader(),
                new Class<?>[]{TCLIService.Iface.class}, (proxy, method, args) -> answer(method, args[0]));
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket)).processor(new TCLIService.Processor<>(service)));
        Thread thread = new Thread(server::serve);
        thread.setDaemon(true);
        thread.start();
        String url = "jdbc:hive2://127.0.0.1:" + socket.getLocalPort() + "/default;auth=noSasl";
        System.out.println("local inceptor started: " + url);
        return url;
    }

    private static Object answer(Method method, Object request) throws SQLException {
        switch (method.getName()) {
            case "OpenSession":
                TOpenSessionResp open = new TOpenSessionResp(ok(), ((TOpenSessionReq) request).getClient_protocol());
                open.setSessionHandle(new TSessionHandle(id()));
                open.setConfiguration(new HashMap<String, String>());
                return open;
            case "ExecuteStatement":
                TExecuteStatementResp execute = new TExecuteStatementResp(ok());
                try (Statement statement = h2.createStatement()) {
                    boolean hasResultSet = statement.execute(((TExecuteStatementReq) request).getStatement());
                    execute.setOperationHandle(new TOperationHandle(id(), TOperationType.EXECUTE_STATEMENT, hasResultSet));
                } catch (SQLException e) {
                    TStatus error = new TStatus(TStatusCode.ERROR_STATUS);
                    error.setErrorMessage(e.getMessage());
                    error.setSqlState(e.getSQLState());
                    execute.setStatus(error);
                }
                return execute;
            case "GetOperationStatus":
                TGetOperationStatusResp status = new TGetOperationStatusResp(ok());
                // Every operation is reported finished at once, because the statement already ran
                // inside ExecuteStatement; HiveServer2 instead reports the operation's real state.
                status.setOperationState(TOperationState.FINISHED_STATE);
                status.setHasResultSet(((TGetOperationStatusReq) request).getOperationHandle().isHasResultSet());
                return status;
            case "CloseOperation":
                return new TCloseOperationResp(ok());
            case "CloseSession":
                return new TCloseSessionResp(ok());
            // Other calls, such as fetching rows or metadata, throw here, whereas HiveServer2
            // serves them.
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    //random guid and secret for a session or operation handle
    private static THandleIdentifier id() {
        byte[] guid = new byte[16];
        new SecureRandom().nextBytes(guid);
        return new THandleIdentifier(ByteBuffer.wrap(guid), ByteBuffer.wrap(guid));
    }
}
