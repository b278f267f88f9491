/*
 * Tests HdfsUtil's static client against one in-process HDFS cluster that is started once for the
 * class and shared by every test. Setup writes the cluster's config files into a temporary folder,
 * points HdfsUtil at that folder and connects. Each test then calls HdfsUtil and checks the
 * outcome through a separate FileSystem taken from the cluster, with put and read seeding and
 * inspecting files directly. uploadFile, uploadFiles and deleteFile take a path below /hs, while
 * makeDir, downloadFile, getFile, put and read take full paths.
 */
package DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LocalHdfs;

public class HdfsUtilTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static MiniDFSCluster cluster;
    private static FileSystem hdfs;
    private static String folder;

    @BeforeClass
    public static void connect() throws Exception {
        // LocalHdfs appends file names straight onto this folder, so it must end with the
        // separator.
        folder = tmp.newFolder("conf").getPath() + File.separator;
        cluster = LocalHdfs.start(folder);
        // This FileSystem comes from the cluster itself, apart from HdfsUtil's client, so seeding
        // and checking files does not depend on the code under test.
        hdfs = cluster.getFileSystem();
        new HdfsUtil(folder);
        HdfsUtil.GetHdfsClient();
    }

    @AfterClass
    public static void close() {
        HdfsUtil.CloseHdfs();
        cluster.shutdown();
    }

    private static File local(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Creates any missing parent folders, so a name like sub/low.txt works in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static void put(String path, String text) throws IOException {
        // Try-with-resources closes the stream, which completes the file on HDFS before read or
        // HdfsUtil looks at it.
        try (FSDataOutputStream out = hdfs.create(new Path(path))) {
            out.write(text.getBytes());
        }
    }

    private static String read(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With close set to true, copyBytes closes both streams once it has copied everything in
        // 4096-byte chunks.
        IOUtils.copyBytes(hdfs.open(new Path(path)), out, 4096, true);
        return out.toString();
    }

    @Test
    public void uploadFileCopiesIntoHsDir() throws Exception {
        File file = local(tmp.newFolder(), "a.txt", "hello");
        String url = HdfsUtil.uploadFile(file.getPath(), "/one");
        // uploadFile returns a location whose path ends in /hs plus the destination, and the file
        // keeps its own name below it: a.txt sent to "/one" lands at /hs/one/a.txt.
        assertTrue(url, url.endsWith("/hs/one"));
        assertEquals("hello", read("/hs/one/a.txt"));
    }

    @Test
    public void uploadFilesKeepsFolderLayoutAndPassesPlainFileOn() throws Exception {
        File dir = tmp.newFolder("tree");
        local(dir, "top.txt", "top");
        local(dir, "sub" + File.separator + "low.txt", "low");
        // The folder's contents, not the folder itself, go under the destination, and subfolders
        // are kept: tree/sub/low.txt becomes /hs/tree/sub/low.txt.
        assertTrue(HdfsUtil.uploadFiles(dir.getPath(), "/tree").endsWith("/hs/tree"));
        assertEquals("top", read("/hs/tree/top.txt"));
        assertEquals("low", read("/hs/tree/sub/low.txt"));
        //a folder path ending with the separator
        assertTrue(HdfsUtil.uploadFiles(dir.getPath() + File.separator, "/tree2").endsWith("/hs/tree2"));
        assertEquals("top", read("/hs/tree2/top.txt"));
        assertEquals("low", read("/hs/tree2/sub/low.txt"));
        //a plain file goes to uploadFile
        File file = local(tmp.newFolder(), "plain.txt", "plain");
        assertTrue(HdfsUtil.uploadFiles(file.getPath(), "/plain").endsWith("/hs/plain"));
        assertEquals("plain", read("/hs/plain/plain.txt"));
    }

    @Test
    public void failedConnectThrowsAndCloseLetsReconnect() throws Exception {
        // The shared client is closed first, so the connect below builds a new one from the bad
        // folder.
        HdfsUtil.CloseHdfs();
        //kerberos without a keytab: the login fails
        File bad = tmp.newFolder("bad");
        local(bad, "krb5.conf", "[libdefaults]\n default_realm = EXAMPLE.COM\n");
        local(bad, "core-site.xml", "<configuration><property><name>hadoop.security.authentication</name>"
                + "<value>kerberos</value></property></configuration>");
        new HdfsUtil(bad.getPath() + File.separator);
        try {
            HdfsUtil.GetHdfsClient();
            fail("connected without keytab");
        } catch (RuntimeException e) {
            // The failed login reaches the caller as a RuntimeException that wraps the
            // IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
        //connects again after close
        new HdfsUtil(folder);
        HdfsUtil.GetHdfsClient();
        File file = local(tmp.newFolder(), "again.txt", "again");
        assertTrue(HdfsUtil.uploadFile(file.getPath(), "/again").endsWith("/hs/again"));
    }

    @Test
    public void downloadFileMakesNewFolderInsideTarget() throws Exception {
        put("/hs/down/d.txt", "down");
        File target = tmp.newFolder("out");
        // downloadFile returns the path of a new folder that it creates inside the target, and the
        // file is copied into that folder under its own name.
        File got = new File(HdfsUtil.downloadFile("/hs/down/d.txt", target.getPath()));
        assertEquals(target, got.getParentFile());
        assertEquals("down", new String(Files.readAllBytes(new File(got, "d.txt").toPath())));
        // A missing source gives this text as the return value rather than an exception.
        assertEquals("download failure", HdfsUtil.downloadFile("/hs/missing.txt", target.getPath()));
    }

    @Test
    public void deleteFileRemovesFolderAndContent() throws Exception {
        HdfsUtil.makeDir("/hs/gone/sub");
        assertTrue(hdfs.isDirectory(new Path("/hs/gone/sub")));
        put("/hs/gone/sub/x.txt", "x");
        // deleteFile takes a path below /hs and removes the whole folder, including the nested sub
        // folder and x.txt.
        HdfsUtil.deleteFile("/gone");
        assertFalse(hdfs.exists(new Path("/hs/gone")));
    }

    @Test
    public void getFilePrintsByteCount() throws Exception {
        put("/hs/size.txt", "12345");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // getFile prints its result instead of returning it, so System.out is captured here and
        // restored in finally even if the call throws.
        System.setOut(new PrintStream(printed));
        try {
            HdfsUtil.getFile("/hs/size.txt");
        } finally {
            System.setOut(out);
        }
        // The printed text puts the byte count straight after the label with no space: the five
        // characters of "12345" give 5.
        assertTrue(printed.toString(), printed.toString().contains("bytes.lentth5"));
    }
}
