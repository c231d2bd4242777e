/*
 * Signs PDF pages with a CFCA seal image in two phases: it first writes a pre-signed copy whose
 * hash is signed externally by the given ICAService, then merges that signature into the output
 * file. pdfSeal serialises the whole run on the class lock, signs into the temp directory, copies
 * the result over the source and empties the temp directory. pdfSign builds one graphic appearance
 * per page, optionally capping its image DPI from configured thresholds, and opens a software
 * crypto session holding a one-certificate chain taken from GlobalQrModel. The hash sent for
 * signing comes from GlobalQrModel according to the algorithm type, falling back to the signer's
 * own hash value. The other interface methods do nothing.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cfca.sadk.com.itextpdf.kernel.geom.Rectangle;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.seal.base.bean.appearance.AbstractAppearance;
import cfca.sadk.seal.base.bean.appearance.GraphicAppearance;
import cfca.sadk.seal.base.bean.sign.SealResultInfo;
import cfca.sadk.seal.base.bean.sign.SignInfoConfig;
import cfca.sadk.seal.base.util.AsynCFCASigner;
import cfca.sadk.seal.base.util.CFCAP7Signer;
import cfca.sadk.seal.util.AsyncSignatureUtil;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.model.GlobalQrModel;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.ConstantUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ZZHLPDFService implements IPDFService {

    /**
     * A single shared provider instance is registered on every signing run, and
     * Security.addProvider ignores a provider that is already installed.
     */
    public static final BouncyCastleProvider provider = new BouncyCastleProvider();

    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex,float ratioWidth,float ratioHeight,float x,float y) throws Exception {
        String fileName = new File(filePath).getName();
        // With a null page array nothing is signed and no exception is thrown; the file is left as
        // it was and only an error is logged.
        if (pageIndex!=null) {
            // 输出和清理临时目录也在锁内：另一次签章的输出不会被清掉
            synchronized (ZZHLPDFService.class) {
                try {
                    pdfSign(caService, filePath, ConstantUtil.TEMP_FILE_Path + fileName, pageIndex, x, y);
                } catch (Exception e) {
                    LogUtil.error(e);
                    throw new ClientException(e.getMessage());
                }
                // The signed temp file, named after the source, replaces the original file.
                FileUtil.copyFile(ConstantUtil.TEMP_FILE_Path + fileName, filePath, true);
                // The whole temp directory is cleared, which is why the copy and cleanup stay
                // inside the lock.
                FileUtil.delAllSonFile(ConstantUtil.TEMP_FILE_Path, false);
            }
        }else{
            LogUtil.error("签章页码为空");
        }
    }

    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception {

    }

    @Override
    public void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {

    }

    @Override
    public void deleteSign(String pdfPath) {

    }

    @Override
    public void deleteSign(String pdfPath, String password) throws Exception {

    }

    @Override
    public void deleteMultiSign(String pdfPath, String password) throws Exception {

    }

    private void pdfSign(ICAService caService, String inPdfPath, String outPdfPath, int[] pageIndexs, float x, float y) throws Exception {
        // The pre-signed template goes to a UUID-named file, so concurrent runs never share it,
        // while the final output goes to the caller's path.
        Security.addProvider(provider);
        String stamperImg = CAUtil.SELA_IMAGE_PATH;
        String tempFilePath = ConstantUtil.PDF_SIGN_Path + "/" + UUID.randomUUID() + ".pdf";

        if (!new File(ConstantUtil.TEMP_SealImg_Path).exists()) {
            new File(ConstantUtil.TEMP_SealImg_Path).mkdirs();
        }
        if (!new File(ConstantUtil.PDF_SIGN_Path).exists()) {
            new File(ConstantUtil.PDF_SIGN_Path).mkdirs();
        }
        // The parent of the output path is created because FileOutputStream will not create
        // missing directories.
        new File(outPdfPath).getParentFile().mkdirs();
        if (!new File(tempFilePath).exists()) {
            new File(tempFilePath).createNewFile();
        }

        // The average page size and three configured integers drive the DPI cap, and parseInt
        // throws if a property is missing or not numeric.
        Integer pdfDpiAverageSize = GlobalQrModel.getAveragePageSize();
        List<AbstractAppearance> appearanceList = new ArrayList<>();
        Integer pdfDpiAdjustSize = Integer.parseInt(ResourceFileUtil.getPropertyValue("pdfDpiAdjustSize"));//pdf盖章临界值
        Integer pdfDpiRate = Integer.parseInt(ResourceFileUtil.getPropertyValue("pdfDpiRate"));//dpi计算系数
        Integer maxDpiNo = Integer.parseInt(ResourceFileUtil.getPropertyValue("maxDpiNo"));//最大dpi

        //CSU_LIB:P11设备,JSOFT_LIB:软件设备
        for (int pageIndex : pageIndexs) {
            GraphicAppearance appearance = new GraphicAppearance();
            appearance.setPageNum(pageIndex);
            appearance.setReason("PDF盖章");
            appearance.setStamperSr(FileUtils.readFileToByteArray(new File(stamperImg)));

            // The cap applies only when the average size is known (non-zero) and below the
            // threshold.
            if (pdfDpiAverageSize != 0 && pdfDpiAverageSize < pdfDpiAdjustSize) {
                // Takes the smaller of maxDpiNo and average/rate; for example, average 3000, rate
                // 20 and max 300 give 150. Reassigning maxDpiNo here still yields the same value
                // on every later page.
                maxDpiNo = pdfDpiAverageSize / pdfDpiRate > maxDpiNo ? maxDpiNo : pdfDpiAverageSize / pdfDpiRate;
                LogUtil.info("签章页：" + pageIndex + "; " + pdfDpiAverageSize + "; x:" + maxDpiNo + "; y:" + maxDpiNo);
                appearance.getImageData().setDpi(maxDpiNo, maxDpiNo);
            }

            // The rectangle has zero size at the caller's point, and setCenterCoordinate is called
            // after it is set.
            appearance.setRectangle(new Rectangle(x, y, 0, 0));
            appearance.setGSBlendMode(1);
            appearance.setLocation(""); // 位置
            appearance.setCenterCoordinate();
            appearance.setTransparency(1f);
            appearanceList.add(appearance);
        }

        JCrypto cryto = JCrypto.getInstance();
        String deviceName = "JSOFT_LIB";

        // Uses the software device JSOFT_LIB, not a P11 device, to open the session used for
        // signing.
        cryto.initialize(deviceName, null);
        Session session = cryto.openSession(deviceName);

        //CFCASigner签名模式
        String signCert = GlobalQrModel.getGlobalQrModel().getPubCert();
        // 设置证书
        X509Cert cert = new X509Cert(signCert.getBytes("UTF8"));
        // The chain holds only the public certificate from GlobalQrModel, parsed from its UTF-8
        // bytes.
        X509Cert[] chain = new X509Cert[1];
        chain[0] = cert;

        SignInfoConfig signInfo = new SignInfoConfig();
        signInfo.setSession(session); // 设置密码杠对应的session
        signInfo.setChain(chain);
        signInfo.setSignAlg(Mechanisms.M_SHA1_RSA);
        // Asynchronous mode makes signCoordinates produce a template and a hash instead of a
        // finished signature, and the real signature is supplied later.
        signInfo.setAsyn(true);
        signInfo.setSignatureVersion(0);
        //设置 signinfo ，采用asiginer(P7Signer) 签名

        //预签名模板P7文件
        CFCAP7Signer signer = new CFCAP7Signer(signInfo);
        // The signer is kept because its hash value is the fallback when GlobalQrModel returns no
        // hash.
        signInfo.setP7Signer(signer);

        SealResultInfo result = null;
        if (new File(tempFilePath).exists()) {
            InputStream tempPdfInputStream = new FileInputStream(inPdfPath);
            OutputStream tempPdfOutputStream = new FileOutputStream(tempFilePath);
            try {
                // Reads the source and writes the pre-signed template with a placeholder for each
                // appearance, and both streams are closed in finally even on failure.
                result = AsyncSignatureUtil.signCoordinates(tempPdfInputStream, tempPdfOutputStream, appearanceList, signInfo);

                if (result != null) {
                    LogUtil.info("signCoordinates合章结果:" + result.getFailReason());
                } else {
                    LogUtil.error("AsyncSignatureUtil.signCoordinates合章错误");
                }
            } catch (Exception e) {
                LogUtil.error(e);
                throw e;
            } finally {
                IOUtils.closeQuietly(tempPdfInputStream);
                IOUtils.closeQuietly(tempPdfOutputStream);
            }
        } else {
            LogUtil.error("合章pdf不存在:" + tempFilePath);
        }
        String hashCode = "";
        // "00" selects the SM2 hash and "01" the RSA hash; any other value leaves the hash empty.
        // Only the first page index is passed, so pageIndexs must hold at least one entry.
        String algorithmType = GlobalQrModel.getGlobalQrModel().getAlgorithmType();//  00-国密 01-RSA
        if ("00".equalsIgnoreCase(algorithmType)) {
            hashCode = GlobalQrModel.getHashCodeSM2(x, y, pageIndexs[0], tempFilePath);
        } else if ("01".equalsIgnoreCase(algorithmType)) {
            hashCode = GlobalQrModel.getHashCodeRSA(x, y, pageIndexs[0], tempFilePath);
        }
        // An empty or blank hash falls back to the signer's hash, Base64-encoded so both paths
        // share the decode below.
        if (StringUtils.isBlank(hashCode)) {
            hashCode = Base64.toBase64String(signer.getHashValue());
        }
        // The external CA service signs the raw hash bytes and returns the signature as Base64,
        // which is decoded to build the external signer.
        String p7Sig = caService.getPkCS1SignResult(Base64.decode(hashCode));
        AsynCFCASigner p7Signer = new AsynCFCASigner(Base64.decode(p7Sig), Mechanisms.M_SHA1_RSA);

        FileInputStream fileInputStream = new FileInputStream(tempFilePath);
        FileOutputStream fileOutputStream = new FileOutputStream(outPdfPath);
        try {
            // Merges the external signature into the template for the same appearances and writes
            // the final PDF to outPdfPath, which pdfSeal then copies back.
            result = AsyncSignatureUtil.combineExternalP7Signature(fileInputStream, fileOutputStream, appearanceList, p7Signer);
            LogUtil.info("combineExternalP7Signature合章结果:" + result.getFailReason());
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(fileInputStream);
        }
    }
}
