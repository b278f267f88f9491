package DB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

//a package including some useful methods interact to hdfs,such as upload/download file,delete files
//1.GetHdfsClient() for get Hdfs Client before operations,which include load resources(keytab,xml)
//2.uploadFile download Dir manipulation
//3.uploadFiles() upload Dir,use filesDirs() to list file tree.
//4.CloseHdfs() for helping close session
public class HdfsUtil {
    //file path of resource---->to be set in users program
    public static String resource_path;
    //default file system
    private static FileSystem fileSystem = null;
    //hdfs enterport
    public static String activeNamenode = "hdfs://nameservice1";
    //default hdfs path
    public static String defaultHdfsPath = "/hs";

    /**
     * Stores the path in the static field, so every new instance changes it for all callers; it
     * must be set before GetHdfsClient.
     */
    public HdfsUtil(String path) {
        resource_path = path;
    }
    //get hdfs client,if it has been connected return its self
    public static FileSystem GetHdfsClient() {
        //if that not created,create it or do nothing
        if (fileSystem == null) {
            try {
                //get hdfs client,set resource directory
                String keyTabPath = resource_path + "user01.keytab";
                // Names are appended directly to resource_path, so it must end with a separator,
                // e.g. "E:\\res\\" + "krb5.conf".
                String krb5Path = resource_path + "krb5.conf";
                String jaasPath = resource_path + "jaas.conf";
                String coreSitePath = resource_path + "core-site.xml";
                String hdfsSitePath = resource_path + "hdfs-site.xml";
                //check keytab directory is right
                System.out.println(keyTabPath);
                //import resource
                Configuration configuration = new Configuration();
                // A resource added later overrides earlier ones on the same key, unless a key is
                // marked final.
                configuration.addResource(new Path(coreSitePath));
                configuration.addResource(new Path(hdfsSitePath));
                configuration.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
                //set config file,get connect to hdfs
                System.setProperty("java.security.auth.login.config", jaasPath);
                // Both properties are set before the keytab login below, because Kerberos reads
                // them at login.
                System.setProperty("java.security.krb5.conf", krb5Path);
                //use keytab to login
                UserGroupInformation.setConfiguration(configuration);
                // Login comes after setConfiguration so that UGI uses the security settings from
                // the loaded XML.
                UserGroupInformation.loginUserFromKeytab("user01", keyTabPath);
                //get Hdfs Client
                fileSystem = FileSystem.get(new URI(activeNamenode), configuration);
                System.out.println("hdfs connected");
            } catch (IOException e) {
                // fileSystem stays null on failure, so a later call tries to connect again.
                throw new RuntimeException("hdfs connect failed", e);
            } catch (URISyntaxException e) {
                throw new RuntimeException("hdfs connect failed", e);
            }
        }
        // Later calls return the cached client and do not re-read resource_path.
        return fileSystem;
    }

    //upload file,local path,hdfs path,url
    public static String uploadFile(String pathFrom, String pathTo) {
        // GetHdfsClient must have run first; fileSystem is used directly here.
        try {
            System.out.println("hdfs uploadFile");
            //check if it is exists,creating folder
            if (!fileSystem.exists(new Path(defaultHdfsPath + pathTo))) {
                // pathTo is treated as a directory under defaultHdfsPath, e.g. "/a" becomes
                // "/hs/a". The file is copied into it with delSrc false, which keeps the local
                // file, and overwrite true.
                HdfsUtil.makeDir(defaultHdfsPath + pathTo);
            }
            //the hdfs's path must be from root
            fileSystem.copyFromLocalFile(false, true, new Path(pathFrom), new Path(defaultHdfsPath + pathTo));
            //http to show expolorer
            String pathToFinal = "http://tdh-2.example:50070/explorer.html#" + defaultHdfsPath + pathTo;
            System.out.println("hdfs upload file finish url: " + pathToFinal);
            //the url of hdfs file expolorer
            return pathToFinal;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure a marker string is returned instead of a URL, so callers must compare
            // against it.
            return "upload failure";
        }
    }

    /**
     * pathFrom is a full HDFS path and gets no defaultHdfsPath prefix. Each call writes to a fresh
     * folder named "<pathTo>/yyyy-MM-dd-HH-mm-ss-<32 hex chars>".
     */
    public static String downloadFile(String pathFrom, String pathTo) {
        try {
            System.out.println("hdfs download file");
            //check out path and local path
            File file = new File(pathTo);
            if (!file.exists()) {
                file.mkdirs();
            }
            //randomly select out path
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String dateForName = sdf.format(new Date());
            // The UUID keeps two downloads in the same second apart; its dashes are removed.
            String pathToFinal = pathTo + File.separator + dateForName + '-' + UUID.randomUUID().toString().replace("-", "");
            // The target exists before copying, so the source lands inside it. The final true
            // selects the raw local file system, which writes no .crc files.
            new File(pathToFinal).mkdirs();
            //download file
            fileSystem.copyToLocalFile(false, new Path(pathFrom), new Path(pathToFinal), true);
            System.out.println("hdfs download finish!" + pathToFinal);
            return pathToFinal;
        } catch (IOException e) {
            e.printStackTrace();
            return "download failure";
        }
    }

    //delete hdfs file--->delete filePath
    public static void deleteFile(String path) {
        // path is relative to defaultHdfsPath. The delete is recursive, so a directory is removed
        // with all its contents; errors are only printed.
        try {
            System.out.println("hdfs delete file");
            //second para:delete file recursively
            fileSystem.delete(new Path(defaultHdfsPath + path), true);
            System.out.println("hdfs delete finish");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //make dir ---->dir path
    public static void makeDir(String path) {
        try {
            System.out.println("hdfs makeDir");
            // Takes a full HDFS path; missing parent directories are created as well.
            fileSystem.mkdirs(new Path(path));
            System.out.println("hdfs makeDir finish");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only prints the length. path is a full HDFS path, and IOException goes to the caller.
     */
    public static void getFile(String path) throws IOException {
        System.out.println("hdfs getFile");
        InputStream in = fileSystem.open(new Path(path));
        long length = fileSystem.getFileStatus(new Path(path)).getLen();
        System.out.println("bytes.lentth" + length);
        System.out.println("hdfs getFile finish");
    }

    //upload Files
    public static String uploadFiles(String pathFrom, String pathTo) {
        //check whether a file
        File file = new File(pathFrom);
        // Any path that is not a directory goes to uploadFile, including one that does not exist.
        if (!file.isDirectory()) {
            System.out.println("pathFrom is file");
            return uploadFile(pathFrom, pathTo);
        }
        //get directory
        ArrayList<String> pathFroms = new ArrayList<String>();
        // Only regular files are collected, so empty local directories are not recreated on HDFS.
        filesDirs(file, pathFroms);
        System.out.println(pathFroms);
        try {
            System.out.println("hdfs uploadFiles");
            // Worked example: base "D:\\d", file "D:\\d\\a\\b.txt", pathTo "/up". shortPath is
            // "\\a", so the target is "/up/a/". A top-level file maps to "/up/".
            for (int i = 0; i < pathFroms.size(); i++) {
                //create directory---->attach lack dir to pathTo
                String shortPath = pathFroms.get(i).substring(file.getPath().length()).substring(0, pathFroms.get(i).substring(file.getPath().length()).lastIndexOf(File.separator));
                //the hdfs directory must be like /..(linux like)
                String dirToFinal = (pathTo + shortPath.replace('\\', '/') + '/').replace("//", "/");
                System.out.println(pathFroms.get(i));
                System.out.println(dirToFinal);
                if (!fileSystem.exists(new Path(defaultHdfsPath + dirToFinal))) {
                    HdfsUtil.makeDir(defaultHdfsPath + dirToFinal);
                }
                fileSystem.copyFromLocalFile(false, true, new Path(pathFroms.get(i)), new Path(defaultHdfsPath + dirToFinal));
            }
            //http to show expolorer
            String pathToFinal = "http://tdh-2.example:50070/explorer.html#" + defaultHdfsPath + pathTo;
            //the url of hdfs file expolorer
            System.out.println("hdfs uploadFiles finish, url: " + pathToFinal);
            return pathToFinal;
        } catch (Exception e) {
            e.printStackTrace();
            return "upload failure";
        }
    }

    //make tree of dir
    public static void filesDirs(File file, ArrayList<String> pathlist) {
        //if it is null stop and exit
        if (file != null) {
            //if it is not file
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // Entries follow listFiles order, which is not sorted.
                for (File subFile : files) {
                    //call recursion
                    filesDirs(subFile, pathlist);
                }
            }
            //is file
            else {
                // getPath keeps the form of the starting path, which uploadFiles needs when it
                // cuts off the base prefix by length.
                pathlist.add(file.getPath());
                System.out.println("fileDirs:" + file.getPath());
            }
        } else {
            System.out.println("file is not exist");
        }
    }

    //close connect
    public static void CloseHdfs() {
        try {
            fileSystem.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The field is reset even if close fails, so the next GetHdfsClient reconnects.
        fileSystem = null;
        System.out.println("hdfs connect closed");
    }
}
