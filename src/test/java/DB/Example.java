package DB;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.hdfs.MiniDFSCluster;

import stubs.LocalHdfs;
import stubs.LocalInceptor;

//a short run of the library against the local stand-ins of stubs/, in the order of Test.java
//args[0]: a local file or folder to upload
public class Example {
    public static void main(String[] args) throws Exception {
        //start both stand-ins, hdfs config files go to a new folder
        String folder = Files.createTempDirectory("example").toString() + File.separator;
        MiniDFSCluster cluster = LocalHdfs.start(folder);
        // jdbcURL must be set before InceptorUtil.Connect.
        InceptorUtil.jdbcURL = LocalInceptor.start();
        //hdfs: upload the path, download it back
        new HdfsUtil(folder);
        HdfsUtil.GetHdfsClient();
        String url = HdfsUtil.uploadFiles(args[0], "/example");
        System.out.println("uploadFiles returned: " + url);
        // uploadFiles put the path under /hs/example, so it is downloaded from there.
        System.out.println("downloadFile returned: " + HdfsUtil.downloadFile("/hs/example", folder + "download"));
        HdfsUtil.CloseHdfs();
        cluster.shutdown();
        //inceptor: keep a record of the upload
        InceptorUtil.Connect();
        // The H2 database lives only as long as this JVM, so the table is new on each run.
        InceptorUtil.ExecuteSql("create table uploads (path varchar(200), url varchar(200))", new String[0]);
        InceptorUtil.ExecuteSql("insert into uploads values (?, ?)", new String[]{args[0], url});
        InceptorUtil.CloseConnect();
    }
}
