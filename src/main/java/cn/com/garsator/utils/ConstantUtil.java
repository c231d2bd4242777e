/*
 * Holds the client's working-folder paths, folder names and type codes, and builds paths to tender
 * and qualification packages, their envelope folders, and the XML and INI files inside them. The
 * base paths start from FileUtil.getAbsolutePath() and are resolved once, when the class loads.
 * The fileType argument decides whether a package sits under the tender root or the qualification
 * root, and each envelope type code maps to its own subfolder. The static block reads the system
 * code and the version-check URL from resource properties.
 */
package cn.com.garsator.utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ConstantUtil {
    //招标文件存在目录
    public static final String TENDEREE_FILE_PATH = FileUtil.getAbsolutePath() + "TendereeFile/";
    //资格申请文件路劲
    public static final String QUALIFICATIONS_FILE_PATH = FileUtil.getAbsolutePath() + "QualificationsFile/";
    /**
     * Most of these end in "/" so a name can be appended directly; PDF_SIGN_Path and IMAGE_Path
     * have no trailing slash.
     */
    public static final String TEMP_FILE_Path = FileUtil.getAbsolutePath() + "TempFile/";
    public static final String TEMP_SealImg_Path = FileUtil.getAbsolutePath() + "TempSealImg/";//临时目录
    public static final String PDF_CACHE_Path = FileUtil.getAbsolutePath() + "TempPdfCache/";
    public static final String PDF_SIGN_Path = FileUtil.getAbsolutePath() + "TempPdfCache/Sign";
    public static final String SUBMIT_FILE_Path = FileUtil.getAbsolutePath() + "SubmitFile/";
    public static final String TestCRC32_FILE_Path = FileUtil.getAbsolutePath() + "TempFile/TestCRC32/";
    public static final String TestUnZip_FILE_Path = FileUtil.getAbsolutePath() + "TestUnzip/";

    public static final String TEMP_MAIN_FILE_PATH = FileUtil.getAbsolutePath() + "TempMainFile/";

    //压缩zip文件夹常量，用于读取该文件夹下文档
    public static final String BUSINESS_FOLDER = "BusinessFiles";
    public static final String TECHNOLOGY_FOLDER = "TechnologyFiles";
    public static final String PRICE_FOLDER = "PriceFiles";
    public static final String AOTHERFILES_FOLDER = "AotherFiles";
    public static final String BRIGHTMOONFILES_FOLDER = "BrightMoonFiles";
    public static final String MAINPDFFILE_FOLDER = "MainPdfFile";
    public static final String QUALIFICATIONS_FOLDER = "QualificationsFiles";

    public static final String INI_INFO = "/OutInformation.ini";
    //招标类型
    public static final String TENDEREE_TYPE = "10";
    //资格申请信息类型
    public static final String QUALIFICATIONS_TYPE = "20";
    //商务标
    public static final String BUSINESS_TYPE = "10";
    //技术标
    public static final String TECHNOLOGY_TYPE = "20";
    //价格标
    public static final String PRICE_TYPE = "30";
    //资格申报
    public static final String QUALIFICATION_TYPE = "40";
    //其他
    public static final String Other_TYPE = "50";
    //初始盖章
    public static final String IMAGE_Path = FileUtil.getAbsolutePath() + "Image";

    public static final String IMAGE = "Image";

    public static final String ONEEMAIL_TYPE = "60";
    public static final String TWOEMAIL_TYPE = "70";

    /**
     * A character class of ASCII and full-width punctuation, the space and the underscore, plus
     * newline, carriage return and tab.
     */
    public static final String ILLEGAL_TEXT_REG = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
    public static final String REGEX_DOUBLE_QUOTATION = "\"";
    /**
     * Used as a replacement string, this yields a backslash followed by a quote, so replacing
     * REGEX_DOUBLE_QUOTATION with it escapes each double quote.
     */
    public static final String REPLACEMENT_DOUBLE_QUOTATION = "\\\\\"";

    public static final String xmlFile = "TenderData.xml";
    public static final String outiniFile = "OutInformation.ini";

    //客户端版本检测  远程服务器
    public static String CheckClientVersionUrl = null;
    /**
     * Both stay null when the properties cannot be read. The sysCode query is appended only when
     * the URL property is non-empty.
     */
    public static String Sys_Code = null;


    static {
        try {
            Sys_Code = ResourceFileUtil.getPropertyValue("sysCode");
            CheckClientVersionUrl = ResourceFileUtil.getPropertyValue("clientVerControlUrl");
            if (StringUtils.isNotEmpty(CheckClientVersionUrl)) {
                CheckClientVersionUrl += "?sysCode=" + Sys_Code;
            }
        } catch (ClientException e) {
            // The error is only logged, so class loading continues and both fields may be left
            // null.
            LogUtil.error("获取clientVerControlUrl和sysCode配置出错");
        }
    }

    /**
     * 获取招标包文件
     *
     * @param packageId
     * @return
     */
    public static String getBidPackeagePath(String packageId) {
        // Inserts a "/" after TENDEREE_FILE_PATH, whereas getBidEmailPath appends packageId
        // directly.
        return TENDEREE_FILE_PATH + "/" + packageId;
    }

    public static boolean isIllegalStr(String text) {
        // The pattern is compiled on each call. find() returns true as soon as one matching
        // character appears anywhere in text.
        Pattern p = Pattern.compile(ConstantUtil.ILLEGAL_TEXT_REG);
        Matcher m = p.matcher(text);
        return m.find();
    }

    /**
     * 获取招标包文件
     *
     * @param packageId
     * @return
     */
    public static String getBidPackeagePath(String packageId, String fileType) {
        // The qualification root is chosen for "20" or "qual". getBidEmailPath and
        // getBidOutiniPath test only "qual", so for "20" they use the tender root.
        if (ConstantUtil.QUALIFICATIONS_TYPE.equals(fileType) || "qual".equals(fileType)) {
            return QUALIFICATIONS_FILE_PATH + "/" + packageId;
        } else {
            return TENDEREE_FILE_PATH + "/" + packageId;
        }
    }

    /**
     * 获取鉴证文件夹路径
     *
     * @param packageId 招标包文件编号
     * @param selectEmail 选择鉴证文件
     * @param fileType 文件类型
     * @return
     */
    public static String getBidEmailPath(String packageId, String selectEmail, String fileType) {
        String file_prefix;
        if ("qual".equals(fileType)) {
            file_prefix = QUALIFICATIONS_FILE_PATH;
        } else {
            file_prefix = TENDEREE_FILE_PATH;
        }
        // For example, packageId "P1" with selectEmail "E" gives the chosen root followed by
        // "P1/E". getBidXmlPath and the attachment-folder methods build on this path.
        return file_prefix + packageId + "/" + selectEmail;
    }

    /**
     * 获取选择文件夹下面xml路径
     *
     * @param packageId
     * @param selectEmail
     * @return
     */
    public static String getBidXmlPath(String packageId, String selectEmail, String fileType) {
        return getBidEmailPath(packageId, selectEmail, fileType) + "/" + ConstantUtil.xmlFile;
    }

    /**
     * 获取其他附件的文件夹路径
     *
     * @param packageId
     * @param selectEmail
     * @return
     */
    public static String getAnotherFileDir(String packageId, String selectEmail, String fileType) {
        return getBidEmailPath(packageId, selectEmail, fileType) + "/" + ConstantUtil.AOTHERFILES_FOLDER;
    }

    /**
     * 根据标题获取附件的文件夹路径
     *
     * @param packageId
     * @param selectEmail
     * @return
     */
    public static String getAnotherFileDirByQb(String packageId, String selectEmail, String fileType, String title) {
        // The title 附件上传 selects AotherFiles; every other title, null included, selects
        // BrightMoonFiles.
        return getBidEmailPath(packageId, selectEmail, fileType) + "/" + ("附件上传".equals(title) ? ConstantUtil.AOTHERFILES_FOLDER : ConstantUtil.BRIGHTMOONFILES_FOLDER);
    }

    public static String getDefaultXmlPath(String packageId, String fileType) {

        String tmpPath = getBidPackeagePath(packageId, fileType);
        //获取招标包下所有文件夹
        try {
            File[] fs = new File(tmpPath).listFiles();
            // The loop keeps the last directory listed, so with several subfolders the result
            // depends on listFiles() order. Failures are printed and not rethrown.
            for (File f : fs) {
                if (f.isDirectory()) {
                    tmpPath = f.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBidXmlPath(packageId, tmpPath, fileType);

    }

    //获取初始化信息路劲
    public static String getBidOutiniPath(String packageId, String fileType) {
        String file_prefix;
        if ("qual".equals(fileType)) {
            file_prefix = QUALIFICATIONS_FILE_PATH;
        } else {
            file_prefix = TENDEREE_FILE_PATH;
        }
        // A "/" is inserted between the root and packageId here.
        return file_prefix + "/" + packageId + "/" + ConstantUtil.outiniFile;
    }

    //信封存储目录
    public static String getSeqDir(String seq, String packageId, String fileType) {
        String dir = getBidPackeagePath(packageId, fileType);
        String tmpPath = "/" + seq;
        // Each pass strips the last dotted segment and prefixes it, nesting each level inside its
        // parent. For example, seq "1.2.3" gives "/1/1.2/1.2.3" under the package path.
        while (!(seq.lastIndexOf(".") == -1)) {
            seq = seq.substring(0, seq.lastIndexOf("."));
            tmpPath = "/" + seq + tmpPath;
        }
        dir = dir + tmpPath;
        return dir;
    }

    /**
     * 获得标书的存储路径
     *
     * @param packageId 招标包编号
     * @param fileType  文件类型，招标类型

     * @return
     */
    public static String getBidPath(String packageId, String fileType, String bidType) {
        String bidPath = "";
        // Only fileType "10" selects the tender root; any other value, null included, selects the
        // qualification root. The bidType codes reuse the same strings with another meaning: "10"
        // there is business.
        if (ConstantUtil.TENDEREE_TYPE.equals(fileType)) {
            bidPath += ConstantUtil.TENDEREE_FILE_PATH;
        } else {
            bidPath += ConstantUtil.QUALIFICATIONS_FILE_PATH;
        }
        bidPath += packageId + "/";
        if (ConstantUtil.BUSINESS_TYPE.equals(bidType)) {
            bidPath += ConstantUtil.BUSINESS_FOLDER;
        } else if (ConstantUtil.TECHNOLOGY_TYPE.equals(bidType)) {
            bidPath += ConstantUtil.TECHNOLOGY_FOLDER;
        } else if (ConstantUtil.PRICE_TYPE.equals(bidType)) {
            bidPath += ConstantUtil.PRICE_FOLDER;
        } else {
            bidPath += ConstantUtil.QUALIFICATIONS_FOLDER;
        }
        bidPath += "/";
        return bidPath;
    }

    /**
     * 获得信封类型（中文显示）
     *
     * @param bidType
     * @return
     */

    public static String getBidTypeCN(String bidType) {
        if (BUSINESS_TYPE.equals(bidType)) {
            return "商务";
        } else if (TECHNOLOGY_TYPE.equals(bidType)) {
            return "技术";
        } else if (PRICE_TYPE.equals(bidType)) {
            return "价格";
        } else if (QUALIFICATION_TYPE.equals(bidType)) {
            return "资格申请";
        }
        // Each comparison puts the constant first, so a null bidType, like "50" or any unknown
        // code, maps to 其他.
        return "其他";
    }

    public static String getBidTypeEN(String bidType) {
        if (BUSINESS_TYPE.equals(bidType)) {
            return "Business";
        } else if (TECHNOLOGY_TYPE.equals(bidType)) {
            return "Technology";
        } else if (PRICE_TYPE.equals(bidType)) {
            return "Price";
        } else if (QUALIFICATION_TYPE.equals(bidType)) {
            return "Qualification";
        }
        return "Other";
    }
}
