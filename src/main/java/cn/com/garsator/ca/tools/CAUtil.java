/*
 * Builds and checks encrypted bid packages (the etnd output) and wraps the per-vendor CA and PDF
 * services used for keys, signatures and seals. initCAService picks an ICAService implementation
 * from the configured or recorded CA type. encrypt and encryptYQQ digest the source folder, zip
 * it, encrypt the whole zip or, for large zips, only a head block and a tail block of it, sign the
 * digests, write a .cfg, and zip all of it into the etnd with a password envelope text file beside
 * it. decryptEtndFile, decrypt and getDecryptStr reverse that path from the etnd's parts, reading
 * CA_TYPE, SIGN_CERT and ENCRYPT_TYPE back from the .cfg. The methods share fixed temporary
 * folders from BidConstant and several clear them on entry, so two of these operations must not
 * run at the same time.
 */
package cn.com.garsator.ca.tools;

import cn.com.garsator.MainApp;
import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.ca.service.impl.caServiceImpl.AHCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.AHCFCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.BJCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.CFCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.EZCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.HBCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.MingXinCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.NETCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.NoCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.SHCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.SXCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.SZCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.TWCXCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.YQQCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.ZZHLCommonService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.AHCFPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.AHPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.BJPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.CFPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.EZPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.HBPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.PDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.SXCAPDFService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.ZZHLPDFService;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.model.GlobalQrModel;
import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.BidXMLUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DateUtil;
import cn.com.garsator.utils.FileCheckCRC32;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.garsator.utils.ZipFileUtil;

import com.alibaba.fastjson.JSONArray;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.io.SAXReader;

/**
 * Stateless holder of static helpers. Each method looks up its settings through ResourceFileUtil
 * on every call and keeps nothing in fields.
 */
public class CAUtil {

    /**
     * CA type codes are compared against the caType property and against the CA_TYPE entry of a
     * package's .cfg. The code written to the .cfg is whatever the chosen service's getCaType
     * returns.
     */
    public static final String CF_CA = "CFCA";
    public static final String GZ_CA = "NETCA";
    public static final String GFA_CA = "GFACA";
    public static final String SH_CA = "ALDEREL";
    public static final String HB_CA = "HBCA";
    public static final String TWCX_CA = "TWCXCA";
    public static final String SZ_CA = "SZCA";
    public static final String BJ_CA = "BJCA";
    public static final String EZ_CA = "EZCA";
    public static final String AH_CA = "AHCA";
    public static final String AHCF_CA = "AHCFCA";
    public static final String XJ_CA = "XJCA";
    public static final String MX_CA = "MXCA";
    public static final String SX_CA = "SXCA";
    public static final String NO_CA = "NOCA";
    /**
     * decrypt compares its decryptType with the literal "1", which equals this value, and takes
     * the CA route for it.
     */
    public static final String DECRYPT_TYPE_PASSWORD = "1";
    public static final String DECRYPT_TYPE_ENVELOPE = "2";
    /**
     * Scratch file for seal image conversion in the shared temp folder. getSealImage and
     * writeSealImg overwrite it on every call.
     */
    public static final String SELA_IMAGE_PATH = BidConstant.TEMP_FILE_Path + "seal.ico";
    /**
     * User-facing messages for a CA that fails to start, an invalid certificate and a wrong CA
     * password.
     */
    public static final String CA_ERROR_INIT = "确认CA是否插入或检查驱动是否安装";
    public static final String CA_ERROR_NOVOLICATE_CERT = "无效证书,请更换CA";
    public static final String CA_ERROR_PASSWORD = "CA密码错误";
    public static final String ZZHL_COMMONN = "ZZHL";
    public static final String YQQ_CA = "YQQCA";
    /**
     * 5 MiB, i.e. 5,242,880 bytes. An inner zip larger than this uses the largeEtnd layout unless
     * isContextEncrypt is "1". A zip of exactly this size still takes the small route, because the
     * test is strictly greater than.
     */
    public static final int MAX_LENGTH = 1024 * 1024 * 5;
    /**
     * 10 MiB read buffer for file digests, so each update call hashes at most 10,485,760 bytes.
     */
    public static final int MAX_LENGTH_TWO = 1024 * 1024 * 10;

    /**
     * Returns the service for the configured caType. When the bid settings say no CA is needed, it
     * returns NoCAService before any check, so even an empty password passes. Otherwise a null or
     * empty password is rejected only when isNeedCa is true. NOCA is not among the codes here, so
     * with a CA required that setting, like any unknown value, ends in the exception at the
     * bottom.
     */
    public static ICAService initCAService(boolean isNeedCa, String caPassword) throws Exception {
        if (!BidXMLUtil.whetherNeedCA()) {
            return new NoCAService();
        }
        if (isNeedCa) {
            if (caPassword == null || caPassword.length() <= 0) {
                throw new ClientException("CA密码不能为空！");
            }
        }
        String caType = ResourceFileUtil.getPropertyValue("caType");
        if (CAUtil.CF_CA.equals(caType)) {
            return new CFCAService(isNeedCa, caPassword);
        } else if (CAUtil.GZ_CA.equals(caType)) {
            return new NETCAService(isNeedCa, caPassword);
        } else if (CAUtil.SH_CA.equals(caType)) {
            return new SHCAService(isNeedCa, caPassword);
        } else if (CAUtil.HB_CA.equals(caType)) {
            return new HBCAService(isNeedCa, caPassword);
        } else if (CAUtil.TWCX_CA.equals(caType)) {
            return new TWCXCAService(isNeedCa, caPassword);
        } else if (CAUtil.SZ_CA.equals(caType)) {
            return new SZCAService(isNeedCa, caPassword);
        } else if (CAUtil.BJ_CA.equals(caType)) {
            return new BJCAService(isNeedCa, caPassword);
        } else if (CAUtil.MX_CA.equals(caType)) {
            return new MingXinCAService(isNeedCa, caPassword);
        } else if (CAUtil.EZ_CA.equals(caType)) {
            return new EZCAService(isNeedCa, caPassword);
        } else if (CAUtil.AH_CA.equals(caType)) {
            return new AHCAService(isNeedCa, caPassword);
        } else if (CAUtil.AHCF_CA.equals(caType)) {
            return new AHCFCAService(isNeedCa, caPassword);
        } else if (CAUtil.ZZHL_COMMONN.equals(caType)) {
            return new ZZHLCommonService(isNeedCa, caPassword);
        } else if (CAUtil.SX_CA.equals(caType)) {
            return new SXCAService(isNeedCa, caPassword);
        } else if (CAUtil.YQQ_CA.equals(caType)) {
            return new YQQCAService(isNeedCa, caPassword);
        }

        throw new ClientException("请选择CA类型！");
    }

    /**
     * Same dispatch, but driven by a type the caller gives, as read from a .cfg, and without the
     * whetherNeedCA shortcut. Here NOCA maps to NoCAService, so a package built without a CA can
     * be reopened by its recorded type.
     */
    public static ICAService initCAService(boolean isNeedCa, String caPassword, String caType) throws Exception {
        if (isNeedCa) {
            if (caPassword == null || caPassword.length() <= 0) {
                throw new ClientException("CA密码不能为空！");
            }
        }
        if (CAUtil.CF_CA.equals(caType)) {
            return new CFCAService(isNeedCa, caPassword);
        } else if (CAUtil.GZ_CA.equals(caType)) {
            return new NETCAService(isNeedCa, caPassword);
        } else if (CAUtil.SH_CA.equals(caType)) {
            return new SHCAService(isNeedCa, caPassword);
        } else if (CAUtil.HB_CA.equals(caType)) {
            return new HBCAService(isNeedCa, caPassword);
        } else if (CAUtil.TWCX_CA.equals(caType)) {
            return new TWCXCAService(isNeedCa, caPassword);
        } else if (CAUtil.SZ_CA.equals(caType)) {
            return new SZCAService(isNeedCa, caPassword);
        } else if (CAUtil.BJ_CA.equals(caType)) {
            return new BJCAService(isNeedCa, caPassword);
        } else if (CAUtil.MX_CA.equals(caType)) {
            return new MingXinCAService(isNeedCa, caPassword);
        } else if (CAUtil.EZ_CA.equals(caType)) {
            return new EZCAService(isNeedCa, caPassword);
        } else if (CAUtil.AH_CA.equals(caType)) {
            return new AHCAService(isNeedCa, caPassword);
        } else if (CAUtil.ZZHL_COMMONN.equals(caType)) {
            return new ZZHLCommonService(isNeedCa, caPassword);
        } else if (CAUtil.AHCF_CA.equals(caType)) {
            return new AHCFCAService(isNeedCa, caPassword);
        } else if (CAUtil.SX_CA.equals(caType)) {
            return new SXCAService(isNeedCa, caPassword);
        } else if (CAUtil.NO_CA.equals(caType)) {
            return new NoCAService();
        } else if (CAUtil.YQQ_CA.equals(caType)) {
            return new YQQCAService(isNeedCa, caPassword);
        }
        throw new ClientException("CA初始化失败，请选择CA类型！");
    }

    /**
     * 检查邮件密码是否合法
     *
     * @param isCustomPassword
     * @param mailerPassWord
     * @throws ClientException
     */
    public static void checkMailPwd(String isCustomPassword, String mailerPassWord) throws ClientException {
        // Only when custom passwords are on ("1") must the password be exactly 8 characters, so
        // "ab12cd34" passes while "ab12cd3" or null fail. Any other setting accepts anything,
        // because encrypt then generates the key itself.
        if ("1".equals(isCustomPassword)) {
            if (mailerPassWord == null || mailerPassWord.length() <= 0) {
                throw new ClientException("文件解密密码不能为空！");
            }
            if (mailerPassWord.length() != 8) {
                throw new ClientException("文件解密密码必须为8位！");
            }
        }
    }

    /**
     * 文件加密
     *
     * @param baseFilePath    开标文件原始路径
     * @param etndFilePath    生成加密文件的路径
     * @param bidType         投标文件类型
     * @param dataMap         配置信息
     * @param caPassword      CA密码
     * @param digestCheckMap  摘要校验
     * @return
     * @throws Exception
     */
    public static String encrypt(String baseFilePath, String etndFilePath, String bidType, Map<String, String> dataMap, String caPassword,
                                 String mailerPassWord, Map<String, String> digestCheckMap) throws Exception {
        // isCustomPassword decides both how the key is made and how the envelope file is named
        // later.
        String isCustomPassword = ResourceFileUtil.getPropertyValue("isCustomPassword");
        boolean whetherNeedCA = BidXMLUtil.whetherNeedCA();
        Date now = new Date();
        //检查文件
        FileUtil.checkFileOperable(baseFilePath, null);
        //检查邮件密码
        checkMailPwd(isCustomPassword, mailerPassWord);
        //初始化CA
        ICAService caService = initCAService(true, caPassword);

        // 清空临时文件夹
        String fileName = FileUtil.getFileName(etndFilePath);
        // Clears the shared temp folder before this run's work folder is made, so leftovers from
        // an earlier package cannot be zipped into this one.
        FileUtil.delAllFileExc(BidConstant.TEMP_FILE_Path, false, false);
        // 创建随机目录
        String baseRandomFilePath = BidConstant.TEMP_FILE_Path + now.getTime() + "/";
        // The work folder is named after the current millisecond count. mkdirs returns false if
        // the folder already exists or cannot be made, and the run then stops before any key is
        // generated.
        if (!new File(baseRandomFilePath).mkdirs()) {
            LogUtil.error("创建临时文件路径失败." + baseRandomFilePath);
            throw new ClientException("创建临时文件路径失败.");
        }

        // Key choice: with custom passwords, the user's 8-character password is kept for the
        // envelope and encryptKey is derived from it by the CA service. Otherwise one generated
        // key serves as both the envelope text and encryptKey. The method returns encryptKey,
        // which is the key decryptFile later needs.
        mailerPassWord = "1".equals(isCustomPassword) ? mailerPassWord : caService.generateSymKey();
        String encryptKey = "1".equals(isCustomPassword) ? caService.generateEncryptKey(mailerPassWord) : mailerPassWord;


        String symmetricSecret = null;
        // With a CA, encryptKey is wrapped by encryptSymmetricSecret and at once unwrapped again.
        // A throw or a mismatch stops the run before any package part exists, because decrypt's CA
        // route relies on this token being able to unwrap the stored .rkey.
        if (whetherNeedCA) {
            symmetricSecret = caService.encryptSymmetricSecret(encryptKey);
            String testText = null;
            try {
                testText = caService.decryptSymmetricSecret(symmetricSecret);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("密文:" + symmetricSecret);
                LogUtil.error("测试非对称解密失败," + e.getMessage());
                // The message shown depends on the service's type: NETCA and the remaining types
                // each get a fixed text, while SXCA passes the vendor's own exception message
                // through.
                if (CAUtil.GZ_CA.equals(caService.getCaType())) {
                    throw new ClientException("测试解密失败,请启动CA助手再试");
                } else if (CAUtil.SX_CA.equals(caService.getCaType())) {
                    throw new ClientException(e.getMessage());
                } else {
                    throw new ClientException("测试解密失败,请重启客户端再试");
                }

            }
            if (!encryptKey.equals(testText)) {
                LogUtil.error("测试非对称解密失败,不一致:");
                LogUtil.error("密文:" + symmetricSecret);
                throw new ClientException("测试解密失败,请重启客户端再试");
            }
            LogUtil.info("测试非对称解密成功!!!");
        } else {
            // Without a CA, the .rkey holds generateEncryptKey applied to encryptKey instead of a
            // wrapped key. On its non-CA route, decrypt does not read this value; it derives the
            // key from the typed password.
            symmetricSecret = caService.generateEncryptKey(encryptKey);
        }

        //对称密钥保存
        FileUtil.createNewFile(baseRandomFilePath + fileName + ".rkey", symmetricSecret, false);
        //外层压缩文件路径
        String zipPath = baseRandomFilePath + fileName + ".zip";
        String needEncryptPath = baseRandomFilePath + fileName + ".encrypt.bid";
        String encryptPath = baseRandomFilePath + fileName + ".bid";
        String largePath = baseRandomFilePath + fileName + ".bid2";
        String cfgPath = baseRandomFilePath + fileName + ".cfg";
        // A copy of the plain inner zip is kept outside the work folder, because zipPath is
        // deleted once its digest is signed. The copy is later placed next to the etnd file.
        String zipBakPath = BidConstant.TEMP_ZIP_FILE_Path + fileName + ".zip";
        // Stays empty for the small layout. createCfgFile writes it only for largeEtnd.
        String bid2EncFileDigest = "";
        //生成摘要文件
        digestAllFiles(baseFilePath, baseFilePath, digestCheckMap);
        // 压缩文件
        ZipFileUtil.toZip(baseFilePath, zipPath, true);
        FileUtil.copyFile(zipPath, zipBakPath, false);
        //是否整个压缩文件加密，是则不对加密文件进行特殊处理
        String encryptType;
        // Example: with isContextEncrypt not "1", a 12 MiB zip takes the largeEtnd branch and a 3
        // MiB zip takes the small one. With isContextEncrypt "1", every size is encrypted whole.
        if (!"1".equals(ResourceFileUtil.getPropertyValue("isContextEncrypt"))
                && new File(zipPath).length() > CAUtil.MAX_LENGTH) {

            encryptType = "largeEtnd";
            // The .bid2 starts as a full copy of the zip. Its first block and a block near the end
            // are then overwritten with zeros below, so the zip can only be rebuilt from the .bid2
            // together with the decrypted .bid, which holds those two blocks.
            FileUtil.copyFile(zipPath, largePath, false);
            try (RandomAccessFile sourceRaf = new RandomAccessFile(zipPath, "r");
                 FileOutputStream encryptFos = new FileOutputStream(new File(needEncryptPath));
                 RandomAccessFile largeFos = new RandomAccessFile(largePath, "rw")) {
                // One 1 MiB buffer is filled twice, first from offset 0 and then from the seek
                // point near the end, and each fill goes to the .encrypt.bid input. For any zip
                // over 5 MiB this gives a 2,097,152-byte file to encrypt.
                byte[] bytes = new byte[1024 * 1024];
                //取前1M写入
                sourceRaf.read(bytes);
                encryptFos.write(bytes);
                //让指针指定最后1M开始
                sourceRaf.seek(sourceRaf.length() - 1 - 1024 * 1024);
                //取后1M
                sourceRaf.read(bytes);
                encryptFos.write(bytes);

                int len = 0;
                while ((len = sourceRaf.read(bytes)) != -1) {
                    largeFos.write(bytes, 0, len);
                }
                // A fresh buffer is all zeros. It is written at offset 0 and at the same near-end
                // offset used for reading, blanking the two blocks that now sit in the encryption
                // input.
                bytes = new byte[1024 * 1024];
                largeFos.seek(0);
                largeFos.write(bytes);

                largeFos.seek(largeFos.length() - 1 - 1024 * 1024);
                largeFos.write(bytes);
            }

            // In this layout only the 2 MiB block file is encrypted into .bid. On failure the
            // whole work folder is removed.
            if (!caService.encryptFile(needEncryptPath, encryptPath, encryptKey)) {
                FileUtil.delAllFile(baseRandomFilePath, false);
                throw new ClientException("加密失败");
            }
            // The digest is taken after blanking, so it describes the .bid2 exactly as shipped. It
            // goes to BID2_FILE_DIGEST in the .cfg.
            bid2EncFileDigest = getFileSha256Degest(largePath);
            // The plaintext block file is removed before the work folder is zipped, so the etnd
            // carries those blocks only in encrypted form.
            new File(needEncryptPath).delete();
        } else {
            // Small layout: the whole zip is encrypted into .bid and no .bid2 is made.
            encryptType = "smailEtnd";
            //加密文件
            if (!caService.encryptFile(zipPath, encryptPath, encryptKey)) {
                FileUtil.delAllFile(baseRandomFilePath, false);
                throw new ClientException("加密失败");
            }
        }
        // 压缩文件签名结果
        String zipDigest = getDigestFile(zipPath);
        // Two digests of the plain zip are taken. zipDigest uses the configured algorithm and is
        // signed into .sign. zipStrDigest is always SHA-256 and is stored in the .cfg as
        // ZIP_SRC_FILE_DIGEST.
        String zipStrDigest = getFileSha256Degest(zipPath);
        String zipDigestResult = null;
        // With a CA the digest is signed, and a null result aborts the run. Without a CA the bare
        // digest is stored, so .sign then holds no signature.
        if (whetherNeedCA) {
            zipDigestResult = caService.getDataSignResult(zipDigest);
            if (zipDigestResult == null) {
                LogUtil.error("压缩文件摘要:" + zipDigest);
                throw new ClientException("获取文件摘要失败,操作取消");
            }
        } else {
            zipDigestResult = zipDigest;
        }
        //保存压缩文件摘要结果
        FileUtil.createNewFile(baseRandomFilePath + fileName + ".sign", zipDigestResult, false);
        // The plain zip must not stay in the work folder, because that folder becomes the etnd.
        // Its copy at zipBakPath survives.
        new File(zipPath).delete();

        // The same sign-or-store step is applied to the encrypted .bid, and the result is written
        // to .ssig.
        String encryptDigest = getDigestFile(encryptPath);
        String encryptDigestResult = null;
        if (whetherNeedCA) {
            encryptDigestResult = caService.getDataSignResult(encryptDigest);
            System.out.println("encryptDigest:" + encryptDigest);
            System.out.println("encryptDigestResult:" + encryptDigestResult);
        } else {
            encryptDigestResult = encryptDigest;
        }
        FileUtil.createNewFile(baseRandomFilePath + fileName + ".ssig", encryptDigestResult, false);

        // 生成cfg文件
        createCfgFile(cfgPath, caService.getCaType(), bidType, encryptType, dataMap,
                caService.getSignCertInfo(), caService.getSignCertDN(), zipStrDigest, bid2EncFileDigest);

        // The certificate info and DN for the .cfg were read from the service above, before its
        // session is released here.
        caService.releaseSession();
        // 生成etnd文件
        ZipFileUtil.toZip(baseRandomFilePath, etndFilePath, true);

        // The backup zip keeps its file name and is placed in the etnd's folder.
        String outZipPath = new File(etndFilePath).getParentFile().getAbsolutePath() + File.separator + new File(zipBakPath).getName();

        FileUtil.copyFile(zipBakPath, outZipPath, true);

        String passwordEnvelope = mailerPassWord;
        // A bid volume's name ends in "_<type>", which is cut; a name without "_" stays whole.
        if (fileName.contains("_")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("_"));
        }
        // Example: a fileName of Project_1 becomes Project, then Project_ plus the bid type label
        // when the key was generated. With custom passwords the envelope is named Project.txt.
        if (!"1".equals(ResourceFileUtil.getPropertyValue("isCustomPassword"))) {
            fileName = fileName + "_" + BidConstant.getBidTypeCN(bidType);
        }

        // The envelope holds mailerPassWord, which is the user's password in custom mode or the
        // generated key otherwise; in the latter case it equals the returned encryptKey.
        passwordEnvelope = "开标解密密码信封：" + mailerPassWord;
        FileUtil.createNewFile(FileUtil.getFileParent(etndFilePath) + fileName + ".txt", passwordEnvelope, false);

        // 清空临时文件夹
        FileUtil.delAllFileExc(baseRandomFilePath, false, false);
        return encryptKey;
    }

    /**
     * 生成所有文件的摘要
     *
     * @param basePath
     * @param zipPath
     * @param fileDigestMap
     * @throws Exception
     */
    private static void digestAllFiles(String basePath, String zipPath, Map<String, String> fileDigestMap) throws Exception {
        // Backslashes become slashes and doubled slashes collapse, so C:\bid\src becomes
        // C:/bid/src.
        basePath = basePath.replaceAll("\\\\", "/").replaceAll("//", "/");
        zipPath = zipPath.replaceAll("\\\\", "/").replaceAll("//", "/");
        File zipFileDir = new File(zipPath);
        if (!zipFileDir.exists()) {
            throw new ClientException("zip摘要处理源目录不存在");
        }
        // A missing folder throws, while an empty one simply adds nothing.
        File[] files = zipFileDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // Walks the tree depth first. Each key is the file name, '#' and the byte length, so a.pdf
        // of 2048 bytes gives "a.pdf#2048". Paths are not part of the key, so two files with the
        // same name and size in different folders share one entry, and the digest visited last is
        // kept.
        for (File file : files) {
            if (file.isDirectory()) {
                digestAllFiles(basePath, file.getAbsolutePath(), fileDigestMap);
            }
            if (file.isFile()) {
                String sha1 = getDigestFile(file.getAbsolutePath());
                fileDigestMap.put(file.getName() + "#" + file.length(), sha1);
            }
        }
    }

    /**
     * 核验解密文件摘要
     *
     * @param basePath
     * @param outUnzipPath
     * @param fileDigestMap
     * @throws Exception
     */
    public static void validateDigestMap(String basePath, String outUnzipPath, Map<String, String> fileDigestMap) throws Exception {
        basePath = basePath.replaceAll("\\\\", "/").replaceAll("//", "/");
        outUnzipPath = outUnzipPath.replaceAll("\\\\", "/").replaceAll("//", "/");

        File outUnzipFile = new File(outUnzipPath);
        // An empty map is rejected outright, so a package cannot pass when no digests were
        // recorded. The check repeats at each recursion level, but the map never changes.
        if (fileDigestMap.size() == 0) {
            throw new ClientException("待核验目录下无文件");
        }
        if (!outUnzipFile.exists()) {
            throw new ClientException("zip解压目录不存在");
        }
        File[] files = outUnzipFile.listFiles();
        // An empty folder, including the top one, returns without error.
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                validateDigestMap(basePath, file.getAbsolutePath(), fileDigestMap);
            }
            if (file.isFile()) {
                String sha1 = getDigestFile(file.getAbsolutePath());
                String filePath = file.getAbsolutePath().replaceAll("\\\\", "/").replaceAll("//", "/");

                // The key is rebuilt the same way as in digestAllFiles. A file absent from the map
                // yields null, which never equals a digest, so extra files fail just like changed
                // ones.
                String fileKey = file.getName() + "#" + file.length();
                if (!sha1.equals(fileDigestMap.get(fileKey))) {
                    LogUtil.error("投标文件中zip核验失败，请重新生成：" + filePath + "; 加密前源文件sha1=" + sha1 + "; fileKey=" + fileKey);
                    LogUtil.error("fileDigestMap:" + fileDigestMap);
                    throw new ClientException("投标文件中zip核验失败，请重新生成投标文件!");
                }
            }
        }
        LogUtil.info("测试解密文件摘要核验比对成功：" + outUnzipPath);
    }

    /**
     * 解密文件
     *
     * @param filePath
     * @throws ClientException
     */
    public static void decryptEtndFile(ICAService caService, String filePath, String fileDecryptPwd, Map<String, String> digestCheckMap)
            throws ClientException {
        //检查加密文件是否可操作
        FileUtil.checkFileOperable(filePath, null);
        //清空解密目录
        FileUtil.delAllFile(BidConstant.TEMP_DECRYPT_FILE_PATH, false);
        //解压etnd文件
        ZipFileUtil.unZipFile(filePath, BidConstant.TEMP_DECRYPT_FILE_PATH);
        //获取解密目录下的文件
        File[] decryptFiles = new File(BidConstant.TEMP_DECRYPT_FILE_PATH).listFiles();
        // The etnd is unpacked flat into the shared decrypt folder. An empty result means it held
        // nothing usable.
        if (decryptFiles == null || decryptFiles.length == 0) {
            LogUtil.error("etnd文件错误.");
            throw new ClientException("etnd文件错误.");
        }
        File decryptFile = null;
        File decryptLargeFile = null;
        String fileName = new File(filePath).getName();
        String fileDecryptFilePath = BidConstant.TEMP_DECRYPT_FILE_PATH + fileName + ".decrypt";
        String encryptType = null;
        try {
            // Sorts the unpacked parts by suffix. A name ending in .bid2 does not end in .bid, so
            // each file goes to its own variable.
            for (File file : decryptFiles) {
                if (file.getName().endsWith(".bid")) {
                    decryptFile = file;
                } else if (file.getName().endsWith(".bid2")) {
                    decryptLargeFile = file;
                } else if (file.getName().endsWith(".cfg")) {
                    encryptType = ResourceFileUtil.getPropertyValue("ENCRYPT_TYPE", file);
                    // The part count must match what encrypt writes: .rkey, .bid, .sign, .ssig and
                    // .cfg make 5, and the large layout adds .bid2 for 6. Any extra or missing
                    // file fails this test.
                    if ("largeEtnd".equals(encryptType)) {
                        if (decryptFiles.length != 6) {
                            throw new ClientException("加密大文件内容错误");
                        }
                    } else {
                        if (decryptFiles.length != 5) {
                            throw new ClientException("加密小文件内容错误");
                        }
                    }
                }
            }
            // With no .cfg, or no ENCRYPT_TYPE in it, the type stays null. The key passed next
            // must be the one encrypt returned.
            if (null == encryptType) {
                throw new ClientException("解析cfg文件失败");
            }
            //解密文件
            if (!caService.decryptFile(decryptFile.getPath(), fileDecryptFilePath, fileDecryptPwd)) {
                FileUtil.delAllFile(BidConstant.TEMP_DECRYPT_FILE_PATH, false);
                throw new ClientException("文件解密密码错误");
            }
            // Rebuilds the zip inside the .bid2 itself. The decrypted file's first 1 MiB goes back
            // to offset 0 and its second 1 MiB to the same near-end offset that encrypt blanked,
            // so the .bid2 becomes the full inner zip again.
            if (decryptLargeFile != null) {
                try (RandomAccessFile largeRaf = new RandomAccessFile(decryptLargeFile.getPath(), "rw");
                     FileInputStream decryptFis = new FileInputStream(fileDecryptFilePath);) {
                    byte[] bytes = new byte[1024 * 1024];
                    decryptFis.read(bytes);
                    largeRaf.write(bytes);
                    largeRaf.seek(largeRaf.length() - 1 - 1024 * 1024);
                    decryptFis.read(bytes);
                    largeRaf.write(bytes);
                } catch (FileNotFoundException e) {
                    LogUtil.error(e);
                    throw new ClientException("解密大文件失败");
                } catch (IOException e) {
                    LogUtil.error(e);
                    throw new ClientException("解密大文件失败");
                }

            }
            // The zip to unpack is the decrypted .bid for the small layout, or the repaired .bid2
            // for the large one.
            Boolean ifSmall = decryptLargeFile == null;
            String decryptFilePath = ifSmall ? fileDecryptFilePath : decryptLargeFile.getPath();

            // Each test run unpacks into a new millisecond-named folder. checkMainPdf relies on
            // this path ending with a separator.
            String unzipRandomDir = BidConstant.TEST_UNZIP_FILE_PATH + new Date().getTime() + File.separator;
            FileUtil.creatMkdir(BidConstant.TEST_UNZIP_FILE_PATH);
            FileUtil.creatMkdir(unzipRandomDir);

            // Two unpack steps run on the same zip into the same folder: the CRC32 unpack and then
            // the plain one. After that the main PDFs must open and every file must match its
            // recorded digest in digestCheckMap.
            FileCheckCRC32.unZipCurrent(decryptFilePath, unzipRandomDir);
            //解压解密后的文件
            ZipFileUtil.unZipFile(decryptFilePath, unzipRandomDir);
            if (!checkMainPdf(unzipRandomDir)) {
                throw new ClientException("PDF文件异常，请检查主文件pdf文件并重试！");
            }
            validateDigestMap(unzipRandomDir, unzipRandomDir, digestCheckMap);
            //清空解密目录下文件
            FileUtil.delAllFile(BidConstant.TEMP_DECRYPT_FILE_PATH, false);
            FileUtil.delAllFile(BidConstant.TEST_UNZIP_FILE_PATH, false);
            LogUtil.info("测试文件解密成功!!!");
        } catch (Exception e) {
            // Every failure, including the ClientExceptions above, is logged and rethrown as one
            // ClientException whose message gains a fixed prefix.
            LogUtil.error("测试解密错误", e);
            throw new ClientException("测试解密错误." + e.getMessage());
        }

    }

    /**
     * Variant of encrypt for the YQQCA flow. The service is built from certStr passed in the
     * password slot, and the .cfg's DN comes from signCertDN rather than from the service. When
     * the service's type is YQQCA, the wrap-and-test step and both signatures are skipped, so
     * .sign and .ssig hold bare digests and .rkey holds caPassword. Any other type follows the
     * same steps as encrypt.
     */
    public static String encryptYQQ(String baseFilePath, String etndFilePath, String bidType, Map<String, String> dataMap, String caPassword,
                                    String mailerPassWord, String certStr, String signCertDN, Map<String, String> digestCheckMap) throws Exception {
        String isCustomPassword = ResourceFileUtil.getPropertyValue("isCustomPassword");
        boolean whetherNeedCA = BidXMLUtil.whetherNeedCA();
        Date now = new Date();
        //检查文件
        FileUtil.checkFileOperable(baseFilePath, null);
        //检查邮件密码
        checkMailPwd(isCustomPassword, mailerPassWord);
        //初始化CA
        ICAService caService = initCAService(true, certStr);

        // 清空临时文件夹
        String fileName = FileUtil.getFileName(etndFilePath);
        FileUtil.delAllFileExc(BidConstant.TEMP_FILE_Path, false, false);
        // 创建随机目录
        String baseRandomFilePath = BidConstant.TEMP_FILE_Path + now.getTime() + "/";
        if (!new File(baseRandomFilePath).mkdirs()) {
            LogUtil.error("创建临时文件路径失败." + baseRandomFilePath);
            throw new ClientException("创建临时文件路径失败.");
        }
        //获取rkey
        mailerPassWord = "1".equals(isCustomPassword) ? mailerPassWord : caService.generateSymKey();

        String encryptKey = "1".equals(isCustomPassword) ? caService.generateEncryptKey(mailerPassWord) : mailerPassWord;

        String symmetricSecret = null;

        // The YQQCA exclusion applies even when the bid needs a CA, so such packages take the
        // generateEncryptKey branch below.
        if (whetherNeedCA && !YQQ_CA.equals(caService.getCaType())) {


            symmetricSecret = caService.encryptSymmetricSecret(encryptKey);
            String testText = null;
            try {
                testText = caService.decryptSymmetricSecret(symmetricSecret);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("密文:" + symmetricSecret);
                LogUtil.error("测试非对称解密失败," + e.getMessage());
                if (CAUtil.GZ_CA.equals(caService.getCaType())) {
                    throw new ClientException("测试解密失败,请启动CA助手再试");
                } else if (CAUtil.SX_CA.equals(caService.getCaType())) {
                    throw new ClientException(e.getMessage());
                } else {
                    throw new ClientException("测试解密失败,请重启客户端再试");
                }

            }
            if (!encryptKey.equals(testText)) {
                LogUtil.error("测试非对称解密失败,不一致:");
                LogUtil.error("密文:" + symmetricSecret);
                throw new ClientException("测试解密失败,请重启客户端再试");
            }
            LogUtil.info("测试非对称解密成功!!!");
        } else {
            symmetricSecret = caService.generateEncryptKey(encryptKey);
        }

        //对称密钥保存
        if (!YQQ_CA.equals(caService.getCaType())) {
            FileUtil.createNewFile(baseRandomFilePath + fileName + ".rkey", symmetricSecret, false);
        } else {
            FileUtil.createNewFile(baseRandomFilePath + fileName + ".rkey", caPassword, false);
        }

        //外层压缩文件路径
        String zipPath = baseRandomFilePath + fileName + ".zip";
        String needEncryptPath = baseRandomFilePath + fileName + ".encrypt.bid";
        String encryptPath = baseRandomFilePath + fileName + ".bid";
        String largePath = baseRandomFilePath + fileName + ".bid2";
        String cfgPath = baseRandomFilePath + fileName + ".cfg";
        String zipBakPath = BidConstant.TEMP_ZIP_FILE_Path + fileName + ".zip";
        //生成摘要文件
        digestAllFiles(baseFilePath, baseFilePath, digestCheckMap);
        // 压缩文件
        String bid2EncFileDigest = "";
        ZipFileUtil.toZip(baseFilePath, zipPath, true);
        FileUtil.copyFile(zipPath, zipBakPath, false);


        //是否整个压缩文件加密，是则不对加密文件进行特殊处理
        String encryptType;
        if (!"1".equals(ResourceFileUtil.getPropertyValue("isContextEncrypt"))
                && new File(zipPath).length() > CAUtil.MAX_LENGTH) {
            // Same large layout as in encrypt: a 2 MiB encrypted block file plus a .bid2 with
            // those blocks zeroed.
            encryptType = "largeEtnd";
            FileUtil.copyFile(zipPath, largePath, false);
            try (RandomAccessFile sourceRaf = new RandomAccessFile(zipPath, "r");
                 FileOutputStream encryptFos = new FileOutputStream(new File(needEncryptPath));
                 RandomAccessFile largeFos = new RandomAccessFile(largePath, "rw")) {

                byte[] bytes = new byte[1024 * 1024];
                //取前1M写入
                sourceRaf.read(bytes);
                encryptFos.write(bytes);
                //让指针指定最后1M开始
                sourceRaf.seek(sourceRaf.length() - 1 - 1024 * 1024);
                //取后1M
                sourceRaf.read(bytes);
                encryptFos.write(bytes);

                int len = 0;
                while ((len = sourceRaf.read(bytes)) != -1) {
                    largeFos.write(bytes, 0, len);
                }
                bytes = new byte[1024 * 1024];
                largeFos.seek(0);
                largeFos.write(bytes);

                largeFos.seek(largeFos.length() - 1 - 1024 * 1024);
                largeFos.write(bytes);
            }

            if (!caService.encryptFile(needEncryptPath, encryptPath, encryptKey)) {
                FileUtil.delAllFile(baseRandomFilePath, false);
                throw new ClientException("加密失败");
            }
            bid2EncFileDigest = getFileSha256Degest(largePath);
            new File(needEncryptPath).delete();
        } else {
            encryptType = "smailEtnd";
            //加密文件
            if (!caService.encryptFile(zipPath, encryptPath, encryptKey)) {
                FileUtil.delAllFile(baseRandomFilePath, false);
                throw new ClientException("加密失败");
            }
        }


        // 压缩文件签名结果
        String zipDigest = getDigestFile(zipPath);
        String zipStrDigest = getFileSha256Degest(zipPath);
        String zipDigestResult = null;
        if (whetherNeedCA && !YQQ_CA.equals(caService.getCaType())) {
            zipDigestResult = caService.getDataSignResult(zipDigest);
            if (zipDigestResult == null) {
                LogUtil.error("压缩文件摘要:" + zipDigest);
                throw new ClientException("获取文件摘要失败,操作取消");
            }
        } else {
            zipDigestResult = zipDigest;
        }

        //保存压缩文件摘要结果
        FileUtil.createNewFile(baseRandomFilePath + fileName + ".sign", zipDigestResult, false);
        new File(zipPath).delete();

        String encryptDigest = getDigestFile(encryptPath);
        String encryptDigestResult = null;
        if (whetherNeedCA && !YQQ_CA.equals(caService.getCaType())) {
            encryptDigestResult = caService.getDataSignResult(encryptDigest);
            System.out.println("encryptDigest:" + encryptDigest);
            System.out.println("encryptDigestResult:" + encryptDigestResult);
        } else {
            encryptDigestResult = encryptDigest;
        }
        FileUtil.createNewFile(baseRandomFilePath + fileName + ".ssig", encryptDigestResult, false);
        // 生成cfg文件
        createCfgFile(cfgPath, caService.getCaType(), bidType, encryptType, dataMap,
                caService.getSignCertInfo(), signCertDN, zipStrDigest, bid2EncFileDigest);

        // The session ends only after getSignCertInfo has been read for the .cfg.
        caService.releaseSession();
        // 生成etnd文件
        ZipFileUtil.toZip(baseRandomFilePath, etndFilePath, true);

        String outZipPath = new File(etndFilePath).getParentFile().getAbsolutePath() + File.separator + new File(zipBakPath).getName();
        FileUtil.copyFile(zipBakPath, outZipPath, true);

        String passwordEnvelope = mailerPassWord;
        fileName = fileName.substring(0, fileName.lastIndexOf("_"));
        if (!"1".equals(ResourceFileUtil.getPropertyValue("isCustomPassword"))) {
            fileName = fileName + "_" + BidConstant.getBidTypeCN(bidType);
        }

        passwordEnvelope = "开标解密密码信封：" + mailerPassWord;
        FileUtil.createNewFile(FileUtil.getFileParent(etndFilePath) + fileName + ".txt", passwordEnvelope, false);

        // 清空临时文件夹
        FileUtil.delAllFileExc(baseRandomFilePath, false, false);

        return encryptKey;
    }

    /**
     * 文件解密
     *
     * @param filePath
     * @throws ClientException
     */
    public static void decrypt(String filePath, String decryptType, String password, String tmpPath) throws Exception {
        //检查加密文件是否可操作
        FileUtil.checkFileOperable(filePath, null);
        //清空解密目录
        FileUtil.delAllFile(BidConstant.TEMP_DECRYPT_FILE_PATH, false);
        //解压etnd文件
        ZipFileUtil.unZipFile(filePath, BidConstant.TEMP_DECRYPT_FILE_PATH);
        //获取解密目录下的文件
        File[] decryptFiles = new File(BidConstant.TEMP_DECRYPT_FILE_PATH).listFiles();
        if (decryptFiles == null || decryptFiles.length == 0) {
            LogUtil.error("etnd文件错误.");
            throw new ClientException("etnd文件错误.");
        }
        // decryptType "1" means CA decryption: the token must hold the signing certificate
        // recorded in SIGN_CERT, and the token unwraps the .rkey. Any other value treats password
        // as the file password.
        boolean isNeedCa = "1".equals(decryptType);
        ICAService caService = null;
        String caTypeTmp = null;
        // A package made by encrypt carries exactly one .cfg. With a CA the loop keeps going after
        // it; without one the loop stops at that first .cfg.
        for (File file : decryptFiles) {
            if (file.getName().endsWith(".cfg")) {
                caTypeTmp = ResourceFileUtil.getPropertyValue("CA_TYPE", file);
                caService = initCAService(isNeedCa, password, caTypeTmp);
                if ("1".equals(decryptType)) {
                    if (!ResourceFileUtil.getPropertyValue("SIGN_CERT", file).equals(caService.getSignCertInfo())) {
                        throw new ClientException("请插入生成投标文件的CA");
                    }
                } else {
                    break;
                }
            }
        }
        File decryptFile = null;
        File decryptLargeFile = null;
        String strSymKey = null;
        String fileName = new File(filePath).getName();
        for (File file : decryptFiles) {
            if (file.getName().endsWith(".bid")) {
                decryptFile = file;
            } else if (file.getName().endsWith(".bid2")) {
                decryptLargeFile = file;
            } else if (file.getName().endsWith(".rkey")) {
                //传输对称密钥
                strSymKey = FileUtil.fileToStr(file.getPath()).trim();
            }
        }
        // Key recovery mirrors encrypt. With a CA, the wrapped key from .rkey is unwrapped. In
        // custom mode the typed password is run through generateEncryptKey again, giving the key
        // encrypt used. Otherwise the typed text must be the generated key itself, as printed in
        // the envelope.
        if (isNeedCa) {
            //CA解密获取解密密码
            strSymKey = caService.decryptSymmetricSecret(strSymKey);
        } else {
            if ("1".equals(ResourceFileUtil.getPropertyValue("isCustomPassword"))) {
                strSymKey = caService.generateEncryptKey(password);
            } else {
                strSymKey = password;
            }
        }
        // Any decryptFile failure, whether it returns false or throws, is reported as a wrong
        // password.
        try {
            //解密文件
            if (!caService.decryptFile(decryptFile.getPath(),
                    BidConstant.TEMP_DECRYPT_FILE_PATH + fileName + ".decrypt",
                    strSymKey)) {
                FileUtil.delAllFile(BidConstant.TEMP_DECRYPT_FILE_PATH, false);
                throw new ClientException("密码错误");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException("密码错误");
        }
        // The CA is not needed once the key has been used, so the session ends before the
        // large-file repair and unpacking.
        caService.releaseSession();
        // Same block restore as in decryptEtndFile, turning the .bid2 back into the full zip.
        if (decryptLargeFile != null) {
            try (RandomAccessFile largeRaf = new RandomAccessFile(decryptLargeFile.getPath(), "rw");
                 FileInputStream decryptFis = new FileInputStream(BidConstant.TEMP_DECRYPT_FILE_PATH + fileName + ".decrypt");) {
                byte[] bytes = new byte[1024 * 1024];
                decryptFis.read(bytes);
                largeRaf.write(bytes);
                largeRaf.seek(largeRaf.length() - 1 - 1024 * 1024);
                decryptFis.read(bytes);
                largeRaf.write(bytes);
            }
        }
        Boolean ifSmall = decryptLargeFile == null;
        String decryptFilePath = ifSmall ? BidConstant.TEMP_DECRYPT_FILE_PATH + fileName + ".decrypt" : decryptLargeFile.getPath();
        FileUtil.creatMkdir(BidConstant.TEST_UNZIP_FILE_PATH);

        // A non-null tmpPath selects the quiet route: only the CRC32 unpack into
        // TEST_UNZIP_FILE_PATH runs, with no dialog.
        if (tmpPath != null) {
            String selectOutPath = BidConstant.TESTCRC32_FILE_PATH;
            FileUtil.creatMkdir(selectOutPath);
            FileCheckCRC32.unZipCurrent(decryptFilePath, BidConstant.TEST_UNZIP_FILE_PATH);
        } else {
            //弹框显示
            Platform.runLater(() -> {
                // Only the folder part of the chosen path is used. It is cut at the last
                // separator.
                String outPath = AlertUtil.fileSave(MainApp.stage, "D:\\测试解密", false);
                // This block runs later on the JavaFX thread, so decrypt returns before the user
                // picks a place, and errors here reach only the alert, not the caller. A cancelled
                // dialog gives null and nothing is unpacked.
                if (outPath != null) {
                    // Example: D:\out\result gives D:\out\, because the +1 keeps the trailing
                    // separator.
                    String selectOutPath = outPath.substring(0, outPath.lastIndexOf(File.separator) + 1);
                    // The folder's listing before unpacking is kept so that, on failure, only
                    // entries that appeared during this attempt are deleted and files already
                    // there stay.
                    String[] oldArr = new File(selectOutPath).list();
                    try {
                        //解压解密后的文件
                        ZipFileUtil.unZipFile(decryptFilePath, selectOutPath);
                        FileCheckCRC32.unZipCurrent(decryptFilePath, BidConstant.TEST_UNZIP_FILE_PATH);
                        //清空解密目录下文件
                        FileUtil.delAllFile(BidConstant.TEMP_DECRYPT_FILE_PATH, false);
                        AlertUtil.alert("解密成功");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String[] newArr = new File(selectOutPath).list();
                        List oldArrList = Arrays.asList(oldArr);
                        for (String s : newArr) {
                            if (!oldArrList.contains(s)) {
                                try {
                                    FileUtil.delAllFile(selectOutPath + "/" + s, true);
                                } catch (ClientException exx) {
                                    exx.printStackTrace();
                                }
                            }
                        }
                        AlertUtil.alert("解密失败," + ex.getMessage());
                    }
                }
            });
        }

    }

    /**
     * 获取解密内容
     *
     * @param filePath
     * @param password
     * @throws Exception
     */
    public static void getDecryptStr(String filePath, String password) throws Exception {
        //检查加密文件是否可操作
        FileUtil.checkFileOperable(filePath, "etnd");
        ICAService caService = null;
        // 解压到临时文件夹
        FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
        // Unpacks into the general temp folder after clearing it, not into the decrypt folder.
        // That folder is cleared again at the end.
        ZipFileUtil.unZipFile(filePath, BidConstant.TEMP_FILE_Path);
        String strSymKey = null;
        File[] decryptFiles = new File(BidConstant.TEMP_FILE_Path).listFiles();
        // This route always needs the CA: the token's signing certificate must equal SIGN_CERT,
        // and the .rkey text is read for unwrapping.
        for (File file : decryptFiles) {
            if (file.getName().endsWith(".cfg")) {
                String caTypeTmp = ResourceFileUtil.getPropertyValue("CA_TYPE", file);
                caService = initCAService(true, password, caTypeTmp);
                if (!ResourceFileUtil.getPropertyValue("SIGN_CERT", file).equals(caService.getSignCertInfo())) {
                    throw new ClientException("请插入生成投标文件的CA");
                }
            }
            if (file.getName().endsWith(".rkey")) {
                //传输对称密钥
                strSymKey = FileUtil.fileToStr(file.getPath()).trim();
            }
        }
        //CA解密获取解密密码
        String symmetricSecret = caService.decryptSymmetricSecret(strSymKey);
        // An empty unwrap result is treated as the wrong token being inserted.
        if (StringUtils.isEmpty(symmetricSecret)) {
            throw new ClientException("请插入编制文件的CA");
        }
        // The text is produced while the session is still open. Only the resulting string is
        // handed to the dialog.
        String decryptStr = caService.getDecryptStr(symmetricSecret);
        caService.releaseSession();
        //弹框显示
        Platform.runLater(() -> {
            // Runs later on the JavaFX thread. The user picks a folder, and the text is saved
            // there as the etnd's base name plus .txt; cancelling saves nothing. The temp folder
            // is cleared before this runs, which does not matter because only decryptStr and
            // filePath are used.
            String decryptTxtName = FileUtil.getBaseName(filePath);
            String outPath = AlertUtil.folderChooser(MainApp.stage);
            if (outPath != null) {
                try {
                    String decryptTxtPath = outPath + File.separator + decryptTxtName + ".txt";
                    FileUtil.createNewFile(decryptTxtPath, decryptStr, false);
                    AlertUtil.alert("操作完成");
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertUtil.alert("操作失败");
                }
            }
        });
        // 清空临时文件夹
        FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
    }

    /**
     * 获取签章图片
     *
     * @param password
     * @return
     * @throws Exception
     */
    public static String getSealImage(String password) throws Exception {
        // HBCA is opened without the CA flag, so there is no password check and its session is not
        // released in finally. Every other type needs the password and releases the session once
        // the image is read.
        boolean isCa = !HB_CA.equals(ResourceFileUtil.getPropertyValue("caType"));
        ICAService caService = initCAService(isCa, password);
        String base64SealImg = null;
        try {
            base64SealImg = caService.getSealImageBase64();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException("获取签章图片失败");
        } finally {
            if (isCa) {
                caService.releaseSession();
            }
        }
        byte[] data = null;
        // One scratch file is used by three streams. out writes the decoded image, ImageIO reads
        // it back by path, pngOut overwrites it from offset 0 with the PNG, and in then reads the
        // final bytes. FileOutputStream writes go straight to the file, so the read by path sees
        // what out wrote.
        try (
                OutputStream out = new FileOutputStream(SELA_IMAGE_PATH);
                InputStream in = new FileInputStream(SELA_IMAGE_PATH);
                FileOutputStream pngOut = new FileOutputStream(SELA_IMAGE_PATH)
        ) {
            out.write(Base64.getDecoder().decode(base64SealImg));
            // getScaledInstance stretches to exactly 128 by 128 without keeping the aspect ratio,
            // so a 256 by 128 seal is squeezed to half its width.
            Image srcImg = ImageIO.read(new File(SELA_IMAGE_PATH)).getScaledInstance(128, 128, Image.SCALE_DEFAULT);
            // An ARGB image with premultiplied alpha carries any transparency of the seal into the
            // PNG.
            BufferedImage tagImg = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics graphics = tagImg.getGraphics();
            graphics.drawImage(srcImg, 0, 0, null);
            graphics.dispose();
            ImageIO.write(tagImg, "png", pngOut);
            // 去掉原图比PNG长出的部分
            pngOut.getChannel().truncate(pngOut.getChannel().position());
            // available() on a local file gives the remaining size, so data receives the whole
            // truncated PNG.
            data = new byte[in.available()];
            in.read(data);
            // Base64 output is ASCII, so the ISO-8859-1 charset only maps bytes to chars one to
            // one.
            base64SealImg = new String(Base64.getEncoder().encode(data),"8859_1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any conversion step fails, the error is only printed and the unscaled Base64 from the
        // CA is returned unchanged, because base64SealImg is reassigned only at the end.
        return base64SealImg;
    }

    /**
     * 写入签章图片
     *
     * @param base64SealImg
     * @return
     */
    public static String writeSealImg(String base64SealImg) {
        // Same scratch-file conversion as getSealImage, but with no CA involved and a 200 by 200
        // target. On failure the input string comes back unchanged.
        byte[] data = null;
        try (
                OutputStream out = new FileOutputStream(SELA_IMAGE_PATH);
                InputStream in = new FileInputStream(SELA_IMAGE_PATH);
                FileOutputStream pngOut = new FileOutputStream(SELA_IMAGE_PATH)
        ) {
            out.write(Base64.getDecoder().decode(base64SealImg));
            Image srcImg = ImageIO.read(new File(SELA_IMAGE_PATH)).getScaledInstance(200, 200, Image.SCALE_DEFAULT);
            BufferedImage tagImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics graphics = tagImg.getGraphics();
            graphics.drawImage(srcImg, 0, 0, null);
            graphics.dispose();
            ImageIO.write(tagImg, "png", pngOut);
            // 去掉原图比PNG长出的部分
            pngOut.getChannel().truncate(pngOut.getChannel().position());
            data = new byte[in.available()];
            in.read(data);
            base64SealImg = new String(Base64.getEncoder().encode(data),"8859_1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64SealImg;
    }

    /**
     * pdf盖章
     *
     * @param password
     * @param filePath
     * @param pageIndex
     * @param ratioHeight
     * @param ratioWidth
     * @throws Exception
     */
    public static void pdfSeal(String password, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x, float y, float imageSize) throws Exception {
        ICAService caService = null;
        IPDFService pdfService = null;
        // HBCA, BJCA, AHCA, AHCFCA, EZCA, CFCA, SXCA and ZZHL each get their own PDF service after
        // initCAService checks the password and opens the session. The AHCFCA PDF service also
        // receives the password. Any type without its own case uses PDFService sized by imageSize,
        // the only place imageSize is read.
        switch (ResourceFileUtil.getPropertyValue("caType")) {
            case CAUtil.GFA_CA:
                break;
            case CAUtil.HB_CA:
                caService = initCAService(true, password);
                pdfService = new HBPDFService();
                break;
            case CAUtil.BJ_CA:
                caService = initCAService(true, password);
                pdfService = new BJPDFService();
                break;
            case CAUtil.AH_CA:
                caService = initCAService(true, password);
                pdfService = new AHPDFService();
                break;
            case CAUtil.AHCF_CA:
                caService = initCAService(true, password);
                pdfService = new AHCFPDFService(password);
                break;
            case CAUtil.EZ_CA:
                caService = initCAService(true, password);
                pdfService = new EZPDFService();
                break;
            case CAUtil.CF_CA:
                caService = initCAService(true, password);
                pdfService = new CFPDFService();
                break;
            case CAUtil.SX_CA:
                caService = initCAService(true, password);
                pdfService = new SXCAPDFService();
                break;
            case CAUtil.ZZHL_COMMONN:
                caService = initCAService(true, password);
                pdfService = new ZZHLPDFService();
                break;
            default:
                caService = initCAService(true, password);
                pdfService = new PDFService(imageSize);
                break;
        }
        // The session is released in finally whether sealing succeeds or throws, and the original
        // exception is rethrown unchanged.
        try {
            pdfService.pdfSeal(caService, filePath, pageIndex, ratioWidth, ratioHeight, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (caService != null) {
                caService.releaseSession();
            }
        }
    }

    /**
     * 摘要
     *
     * @param src
     * @return
     * @throws Exception
     */
    private static String getDigest(String src) throws Exception {
        // Hashes the string's bytes in the platform default charset, so non-ASCII input can digest
        // differently on machines with different defaults. SHA256 selects SHA-256, while SHA1, any
        // other value or a missing setting gives SHA-1. The result is Base64: 44 characters for
        // SHA-256, 28 for SHA-1.
        String digestAlgorithm = ResourceFileUtil.getPropertyValue("digestAlgorithm");
        MessageDigest digest;
        if ("SHA256".equals(digestAlgorithm)) {
            digest = DigestUtils.getSha256Digest();
        } else if ("SHA1".equals(digestAlgorithm)) {
            digest = DigestUtils.getSha1Digest();
        } else {
            digest = DigestUtils.getSha1Digest();
        }
        byte[] hash = digest.digest(src.getBytes());
        return new String(Base64.getEncoder().encode(hash), "UTF-8");
    }

    /**
     * Prints the JVM's native library search path, the folders where System.loadLibrary looks.
     */
    public static void main(String[] args) {
        try {
            System.out.println(System.getProperty("java.library.path"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 文件摘要
     *
     * @param filePath
     * @return
     * @throws Exception
     */
    private static String getDigestFile(String filePath) throws Exception {
        // Digests a file's content, streamed in reads of up to 10 MiB, with the same algorithm
        // choice as getDigest. These values are signed into .sign and .ssig and stored per file by
        // digestAllFiles, so encryption and validation must run with the same digestAlgorithm
        // setting or every comparison fails. Any I/O error becomes one ClientException.
        String digestAlgorithm = ResourceFileUtil.getPropertyValue("digestAlgorithm");
        try {
            try (FileInputStream in = new FileInputStream(new File(filePath))) {
                MessageDigest messagedigest;
                if ("SHA256".equals(digestAlgorithm)) {
                    messagedigest = DigestUtils.getSha256Digest();
                } else if ("SHA1".equals(digestAlgorithm)) {
                    messagedigest = DigestUtils.getSha1Digest();
                } else {
                    messagedigest = DigestUtils.getSha1Digest();
                }
                byte[] buffer = new byte[CAUtil.MAX_LENGTH_TWO];
                int len = 0;
                while ((len = in.read(buffer)) > 0)
                    messagedigest.update(buffer, 0, len);
                return Base64.getEncoder().encodeToString(messagedigest.digest());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException("获取摘要失败");
        }
    }

    /**
     * 配置文件
     *
     * @param cfgFileFullPath
     * @param caType
     * @param bidType
     * @param encryptType
     * @param dataMap
     * @param publicKey
     * @param dn
     * @throws ClientException
     * @throws IOException
     */
    private static void createCfgFile(String cfgFileFullPath, String caType, String bidType, String encryptType, Map<String, String> dataMap,
                                      String publicKey, String dn, String zipSrcDigest, String bid2EncFileDigest) throws ClientException, IOException {
        // Writes properties-style text with CRLF line endings, one key=value per line after a
        // '#config' comment line. The decrypt routes read CA_TYPE, SIGN_CERT and ENCRYPT_TYPE back
        // by key. A key missing from dataMap is written as the text null, since string
        // concatenation turns a null value into "null".
        StringBuffer cfgContentSb = new StringBuffer();
        cfgContentSb.append("#config\r\n");
        cfgContentSb.append("SYS_CODE=" + dataMap.get("SYS_CODE") + "\r\n");
        cfgContentSb.append("PACKAGE_ID=" + dataMap.get("PACKAGE_ID") + "\r\n");
        cfgContentSb.append("PACKAGE_CODE=" + dataMap.get("PACKAGE_CODE") + "\r\n");
        cfgContentSb.append("PACKAGE_NAME=" + dataMap.get("PACKAGE_NAME") + "\r\n");
        cfgContentSb.append("PROJECT_ID=" + dataMap.get("PROJECT_ID") + "\r\n");
        cfgContentSb.append("PROJECT_CODE=" + dataMap.get("PROJECT_CODE") + "\r\n");
        cfgContentSb.append("PROJECT_NAME=" + dataMap.get("PROJECT_NAME") + "\r\n");
        cfgContentSb.append("CREATE_TIME=" + DateUtil.getNowTime() + "\r\n");
        cfgContentSb.append("CLARIFY_VERSION=" + dataMap.get("CLARIFY_VERSION") + "\r\n");
        cfgContentSb.append("IS_NEED_CA=" + dataMap.get("IS_NEED_CA") + "\r\n");
        cfgContentSb.append("IP_CODE=" + dataMap.get("IP_CODE") + "\r\n");
        cfgContentSb.append("MAC_ADDRESS=" + dataMap.get("MAC_ADDRESS") + "\r\n");
        cfgContentSb.append("HARD_DISK_NO=" + dataMap.get("HARD_DISK_NO") + "\r\n");
        cfgContentSb.append("TENDER_TYPE=" + bidType + "\r\n");
        cfgContentSb.append("ENCRYPT_TYPE=" + encryptType + "\r\n");
        cfgContentSb.append("CLIENT_TYPE=JAVA\r\n");
        cfgContentSb.append("CLIENT_VERSION=" + ResourceFileUtil.getPropertyValue("versionNum") + "\r\n");
        cfgContentSb.append("CA_TYPE=" + caType + "\r\n");
        cfgContentSb.append("ENV_DN=" + dn + "\r\n");
        cfgContentSb.append("SIGN_CERT=" + publicKey + "\r\n");
        // ENC_CERT_SN comes from the global QR model and is added only for the ZZHL type.
        if (CAUtil.ZZHL_COMMONN.equals(caType)) {
            cfgContentSb.append("ENC_CERT_SN=" + GlobalQrModel.getGlobalQrModel().getEncCertSn() + "\r\n");
        }
        cfgContentSb.append("ZIP_SRC_FILE_DIGEST=" + zipSrcDigest + "\r\n");
        // BID2_FILE_DIGEST appears only in the large layout, matching the extra .bid2 part.
        if ("largeEtnd".equals(encryptType)) {
            cfgContentSb.append("BID2_FILE_DIGEST=" + bid2EncFileDigest + "\r\n");
        }
        FileUtil.createNewFile(cfgFileFullPath, cfgContentSb.toString(), false);
    }

    /**
     * pdf关键字盖章
     *
     * @param password
     * @param pdfPath
     * @param keyVal
     * @param ratioWidth
     * @throws Exception
     */
    public static void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {
        ICAService caService = null;
        IPDFService pdfService = null;
        // HBCA builds its CA service directly, with no password check. Every other type goes
        // through initCAService, which rejects an empty password, and uses PDFService. The
        // password is also passed straight to pdfSealByKeyword.
        switch (ResourceFileUtil.getPropertyValue("caType")) {
            case CAUtil.HB_CA:
                caService = new HBCAService();
                pdfService = new HBPDFService();
                break;
            default:
                caService = initCAService(true, password);
                pdfService = new PDFService();
                break;
        }
        try {
            pdfService.pdfSealByKeyword(password, pdfPath, keyVal, ratioWidth);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (caService != null) {
                caService.releaseSession();
            }
        }

    }

    /**
     * 删除签章
     *
     * @param pdfPath
     * @throws Exception
     */
    public static void deleteSign(String password, String pdfPath) throws ClientException {
        IPDFService pdfService = null;
        ICAService caService = null;
        try {
            // The CA service is opened before the PDF service is chosen, so a bad password or
            // missing token stops the removal. Every exception is rewrapped as a ClientException
            // with the same message, and a release failure is only printed.
            caService = initCAService(true, password);
            switch (ResourceFileUtil.getPropertyValue("caType")) {
                case CAUtil.HB_CA:
                    pdfService = new HBPDFService();
                    break;
                case CAUtil.CF_CA:
                    pdfService = new CFPDFService();
                    break;
                default:
                    pdfService = new PDFService();
            }
            pdfService.deleteSign(pdfPath);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException(e.getMessage());
        } finally {
            if (caService != null) {
                try {
                    caService.releaseSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除多个签章
     *
     * @param pdfPath
     * @throws Exception
     */
    public static void deleteMultiSign(String password, String pdfPath) throws ClientException {
        IPDFService pdfService = null;
        ICAService caService = null;
        try {
            String propertyValue = ResourceFileUtil.getPropertyValue("caType");
            // The switch has only a default branch, so every caType uses PDFService, which
            // receives the password along with the path.
            switch (propertyValue.hashCode()) {
                default:
                    pdfService = new PDFService();
                    pdfService.deleteMultiSign(pdfPath, password);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException(e.getMessage());
        } finally {
            if (caService != null) {
                try {
                    caService.releaseSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String parseBase64Cert(String base64Cert){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String certSN;
        // Decodes the Base64 text to DER bytes and parses them as X.509. The serial number prints
        // in upper-case hex (serial 255 prints FF) and the validity dates print as yyyy-MM-dd. A
        // parse failure is logged, not thrown.
        byte[] byteCert = org.apache.commons.codec.binary.Base64.decodeBase64(base64Cert);
        ByteArrayInputStream bain = new ByteArrayInputStream(byteCert);
        CertificateFactory cf = null;
        X509Certificate certificate = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) cf.generateCertificate(bain);
            certSN = certificate.getSerialNumber().toString(16).toUpperCase();
            System.out.println("certSN:"+certSN);
            String certStartDate = sdf.format(certificate.getNotBefore());
            String certEndDate = sdf.format(certificate.getNotAfter());
            System.out.println("certStartDate:"+certStartDate+"; certEndDate:"+certEndDate);

            String issuerDn = certificate.getIssuerDN().getName();
            System.out.println("issuerDn:"+issuerDn);
            String subjectDn = certificate.getSubjectDN().getName();
            System.out.println("getSubjectDN:"+subjectDn);

        } catch (CertificateException e) {
            LogUtil.error(e);
        }
        return null;
    }

    public static JSONArray getSealImages(String password) throws Exception {
        // This call checks the password and the token. The image list comes from a separate
        // service instance. Types other than MXCA and ALDEREL return null.
        initCAService(true, password);
        // caType is read only after initCAService succeeds, so a bad password fails before any
        // image list is built.
        String caType = ResourceFileUtil.getPropertyValue("caType");
        if (MX_CA.equals(caType)) {
            return new MingXinCAService().getImagesJson();
        } else if (SH_CA.equals(caType)) {
            return new SHCAService().getImagesJson();
        }
        return null;
    }

    /**
     * 检查MainPdfFile目录下的pdf文件页数是否可读取
     *
     * @param unzipRandomDir
     * @return boolean
     */
    public static boolean checkMainPdf(String unzipRandomDir) throws ClientException {
        // Expects unzipRandomDir to end in a separator, since MainPdfFile is appended directly:
        // tmp/run/ gives tmp/run/MainPdfFile. Every file ending in .pdf or .PDF is opened, and a
        // page count of 0 marks failure, but the loop goes on to open the rest. Mixed-case names
        // such as .Pdf are not checked.
        boolean checkFlag = true;
        File pdfFile = new File(unzipRandomDir+"MainPdfFile");
        for (File file : pdfFile.listFiles()) {
            if (file.getName().endsWith(".pdf")||file.getName().endsWith(".PDF")) {
                int pdfPages = new PDFService().getPdfPages(file.getAbsolutePath());
                if (pdfPages ==0) {
                    checkFlag =false;
                }
                new SAXReader();
            }
        }
        return checkFlag;
    }

    /**
     * Always uses SHA-256, whatever digestAlgorithm says, Base64-encoded to 44 characters. It
     * feeds ZIP_SRC_FILE_DIGEST and BID2_FILE_DIGEST, so those values do not depend on the digest
     * setting.
     */
    public static String getFileSha256Degest(String filePath) throws ClientException {
        try {
            try (FileInputStream in = new FileInputStream(new File(filePath))) {
                MessageDigest messagedigest = DigestUtils.getSha256Digest();
                byte[] buffer = new byte[CAUtil.MAX_LENGTH_TWO];
                int len = 0;
                while ((len = in.read(buffer)) > 0)
                    messagedigest.update(buffer, 0, len);
                return Base64.getEncoder().encodeToString(messagedigest.digest());
            }
        } catch (Exception e) {
            LogUtil.error(e);
            throw new ClientException("获取摘要失败");
        }

    }
}
