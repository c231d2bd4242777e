/*
 * Reads and writes the client's config.ini, a Java properties file at the absolute path from
 * FileUtil. createConfig writes default keys only when the file is absent. updateConfig loads the
 * whole file, sets one key and rewrites it, and getPropertyValue reads from disk on every call.
 * Other helpers read a key from a given file or split a |-separated value. One unzips an archive
 * into the temp directory and reads a key from a .cfg file found there.
 */
package cn.com.garsator.utils;

import cn.com.garsator.constant.BidConstant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class ResourceFileUtil {

    private static final String resourcePath;

    static {
        // No separator is added here, so the path from FileUtil.getAbsolutePath must end with one
        // for config.ini to sit inside that directory.
        resourcePath = FileUtil.getAbsolutePath() +"config.ini";
    }

    /**
     * 创建配置文件
     * @throws ClientException
     */
    public static void createConfig() throws ClientException{
        File file = new File(resourcePath);
        // An existing file is left untouched, so defaults set here never reach an install that
        // already has config.ini.
        if(!file.exists()){
            try (OutputStream out = new FileOutputStream(resourcePath);){
                Properties props = new Properties();
                props.setProperty("versionNum", "3.0.0.0");
                props.setProperty("copyrightInfo", "技术支持：示例软件团队");
                props.setProperty("caTypes","CFCA|ALDEREL|AHCFCA");
                props.setProperty("caType","CFCA");
                props.setProperty("pdfMaxLimit","100");
                props.setProperty("digestAlgorithm", "SHA1");
                props.setProperty("isContextEncrypt", "0");
                props.setProperty("isCustomPassword", "1");// 默认开启自定义密码
                props.setProperty("sysCode", "DEMO");// 系统标识码，须包含数据包的SYS_CODE
                props.setProperty("tenderMaxLimit", "100");// 投标文件总大小上限(M)
                props.setProperty("isContainAdvert", "0");// 不显示启动广告
                props.setProperty("clientVerControlUrl", "");// 为空时跳过版本检测
                props.setProperty("baseurl", "");
                props.setProperty("qrUrl", "");
                props.setProperty("LANGUAGE_CODE", "zh_CN");
                props.setProperty("pdfDpiAdjustSize", "1000000");// 扫码签章：页面图片小于此值时调整印章dpi
                props.setProperty("pdfDpiRate", "1000");// dpi计算系数：页面图片大小/此值
                props.setProperty("maxDpiNo", "96");// 印章最大dpi
                props.setProperty("netCaProject", "DEMO");// 网证通证书须为本项目办理（证书扩展项的项目标识）
                // Properties.store writes ISO-8859-1 with unicode escapes, so the Chinese text is
                // stored escaped and read back correctly by load.
                props.store(out, "config");
            } catch (IOException e){
                e.printStackTrace();
                throw new ClientException("配置文件创建失败");
            }
        }

    }
    /**
     * 更新properties文件的键值对。如果该主键已经存在，更新该主键的值；如果该主键不存在，则插件一对键值
     * @param keyName 要修改的配置文件中的键名
     * @param keyValue 要修改的配置文件中的键值
     */
    public static void updateConfig(String keyName,String keyValue) throws ClientException {
        // A null value is ignored without any message, and the file is not touched.
        if(keyValue == null){
            return;
        }
        try (InputStream in = new FileInputStream(resourcePath);){
            Properties props = new Properties();
            props.load(in);
            // Rewriting the whole table keeps every other key, but comments in the file are lost
            // and the key order follows the Properties table.
            props.setProperty(keyName, keyValue);
            try(OutputStream out = new FileOutputStream(resourcePath);){
                props.store(out, "config");
            }
        } catch (IOException e){
            e.printStackTrace();
            throw new ClientException("修改配置失败");
        }
    }

    /** 根据keyName获取配置文件的键值
     * @param keyName 配置文件的键名
     * @return 读取文件失败时返回空字符串
     */
    public static String getPropertyValue(String keyName) {
        try (InputStream in = new FileInputStream(resourcePath);){
            Properties props = new Properties();
            props.load(in);
            // Returns null for an absent key; the empty string comes back only when the file
            // cannot be read.
            return props.getProperty(keyName);
        } catch (IOException e){
            LogUtil.error(e);
        }
        return "";
    }

    /**
     * 根据文件及路径获取
     * @param keyName
     * @param file
     * @return
     * @throws ClientException
     */
    public static String getPropertyValue(String keyName, File file) throws ClientException {
        try (InputStream in = new FileInputStream(file);){
            Properties props = new Properties();
            props.load(in);
            return props.getProperty(keyName);
        } catch (IOException e){
            e.printStackTrace();
            throw new ClientException("读取文件失败");
        }
    }

    /***
     * 获取包含多个值的配置项，按|分割
     *
     * @param keyName
     * @return
     */
    public static String getPropertyValuesByIndex(String keyName,int keyIndex) {
        try{
            // Only indexes 0 and 1 are looked up. Any other index, a missing key or a value with
            // too few parts returns 100. Example: value 50|200 with index 1 gives 200.
            if (keyIndex != 0 && keyIndex != 1){
                return "100";
            }
            String maxpdf = getPropertyValue(keyName);
            String[] pm = maxpdf.split("\\|");
            return pm[keyIndex];
        } catch (Exception e){
            e.printStackTrace();
            return "100";
        }
    }

    /**
     * 根据path路径读取文件，解压至BidConstant.TEMP_FILE_Path的目录下门
     * 获取TEMP_FILE_Path下后缀为.cfg结尾的文件，读取键值
     * @param filePath
     * @param keyName
     * @return
     * @throws ClientException
     */
    public static String getEtndInCfgByKey(String filePath, String keyName) throws ClientException {
        //解压文件
        FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
        // The temp directory was emptied first, so only this archive's files are scanned.
        ZipFileUtil.unZipFile(filePath, BidConstant.TEMP_FILE_Path);
        //读取文件
        File[] tmpFiles = new File(BidConstant.TEMP_FILE_Path).listFiles();

        // Throws NullPointerException if the temp directory cannot be listed; returns the
        // keyName value of the first .cfg found, null if none.
        for(File tf: tmpFiles){
            // listFiles gives no fixed order, so with several .cfg files the one read may vary.
            if(tf.getName().endsWith(".cfg")){
                return getPropertyValue(keyName, tf);
            }
        }
        return null;
    }

    public static String getValueByKey(String filePath,String key){
        Properties ps = new Properties();
        try(BufferedReader br = new BufferedReader(new FileReader(filePath));) {
            ps.load(br);
            // String.valueOf turns a missing key into the text null; a real null comes back only
            // when reading fails.
            return String.valueOf(ps.get(key));
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return null;
    }

    public static String updateValueByKey(String filePath,String key,String value){
        Properties ps = new Properties();
        try(BufferedReader br = new BufferedReader(new FileReader(filePath));) {
            ps.load(br);
            // Each existing key is set to its own value except key, which gets value. A key that
            // is not yet present is added just before storing.
            Enumeration enumeration = ps.propertyNames();
            while(enumeration.hasMoreElements()){
                String currentKey = (String)enumeration.nextElement();
                if(currentKey.equals(key)){
                    ps.setProperty(key,value);
                }else{
                    ps.setProperty(currentKey,ps.getProperty(currentKey));
                }
            }
            try(BufferedWriter bw = new BufferedWriter(new FileWriter(filePath))){
                // Opening the writer has already emptied filePath, and ps is stored back in full.
                // Example: a file holding a=1, updated with key b and value 2, ends with a=1 and
                // b=2 and returns 2.
                if(ps.getProperty(key) == null){
                    ps.setProperty(key,value);
                    ps.store(bw,"更新配置文件");
                }else{
                    ps.store(bw,"更新配置文件");
                }
                return value;
            }
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return null;
    }

}
