package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

//stand-in for the Kerberos-secured HDFS cluster that HdfsUtil talks to:
//a real NameNode and one DataNode in-process (MiniDFSCluster) on loopback ports picked at start.
//the Kerberos KDC is a sign-in service and is not rebuilt: the folder gets core-site.xml with
//simple authentication, under which loginUserFromKeytab returns without reading the keytab,
//so no keytab, krb5.conf or jaas.conf is written.
public class LocalHdfs {
    //start the cluster and write core-site.xml and hdfs-site.xml into folder (ending in a separator)
    public static MiniDFSCluster start(String folder) throws IOException {
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(new Configuration(), new File(folder, "dfs")).numDataNodes(1).build();
        cluster.waitActive();
        Configuration core = new Configuration(false);
        core.set("hadoop.security.authentication", "simple");
        write(core, folder + "core-site.xml");
        //map the logical name nameservice1 to this NameNode
        Configuration hdfs = new Configuration(false);
        hdfs.set("dfs.nameservices", "nameservice1");
        // Only one NameNode sits under the HA name, so unlike the real cluster no failover can
        // happen.
        hdfs.set("dfs.ha.namenodes.nameservice1", "nn1");
        hdfs.set("dfs.namenode.rpc-address.nameservice1.nn1", "127.0.0.1:" + cluster.getNameNodePort());
        hdfs.set("dfs.client.failover.proxy.provider.nameservice1", "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
        write(hdfs, folder + "hdfs-site.xml");
        System.out.println("local hdfs started on port " + cluster.getNameNodePort());
        return cluster;
    }

    private static void write(Configuration configuration, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            configuration.writeXml(out);
        }
    }
}
