/*
 * Sets the resource folder, logs in and connects, uploads one jar under the default HDFS path,
 * then closes.
 */
package DB;

class Test {
    public static void main(String[] args){
        //test for create hdfs client
        new HdfsUtil("E:\\workspace\\TextProcessor\\Transwarp\\hdfs\\");
        // Must come before uploadFile, which uses the shared client without connecting itself.
        HdfsUtil.GetHdfsClient();
        HdfsUtil.uploadFile("E:\\workspace\\ConnectDB\\out\\artifacts\\HdfsUtil\\HdfsUtil.jar","\\text_crawl");
        HdfsUtil.CloseHdfs();
    }
}
