/*
 * Holds, in one lazily created shared instance, the state of a QR-code login and signing session,
 * together with the static calls that drive it. qrlogin parses the scanned login JSON into the
 * instance, marks it logged in and prepares a one-slot queue for signature results; qrEncrypt and
 * qrSignInfo later add the encryption certificate and the seal list. Signing requests build their
 * parameters from the last stored seal and the given page position, post them to the address read
 * from the qrUrl property and return the hash text. A signature result is handed between threads
 * through putSignResult and takeSignResult, and a separate static one-slot queue keeps the latest
 * PDF page image size.
 */
package cn.com.garsator.model;

import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.HttpUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 *
 * @ClassName: GlobalQrModel
 * @Description: 二维码登录model
 *
 */
public class GlobalQrModel {

    /**
     * 登录后用户信息
     */
    private String personName;

    private String telephoneNum;

    private String idCart;

    private String personalTransactionCode;

    private String unifiedTransactionCode;

    private String sharedCodeStatus;

    private String legalCode;

    private String legalName;

    private String legalRepresent;

    private String legalIDCard;

    private String managerTelephoneNum;

    private String certSn;

    private String caType;

    private String caOrgType;

    private String signOriVal;

    private String signatureValue;

    private String pubCert;

    private String algorithm;

    private String accessToken;

    private String loginUserType;

    private String tid;

    private String algorithmType;

    private String pdfSignOriVal;

    private String pdfSignatureValue;

    private String signPubCert;//签名证书公钥

    private String signCertSn;//签名证书SN

    private String encPubCert;

    private String encCertSn;

    private String sealImage;

    /**
     * Set to true only by qrlogin or setLogin. getQrCommonParams refuses to run while it is false,
     * and a new instance created after clear starts as false.
     */
    private boolean isLogin;

    /**
     * Holds the file path of the latest signing request, with backslashes already turned into
     * forward slashes by setSignatureORCodeDto.
     */
    private String tempFilePath;

    /**
     * Overwritten on every signing request, so it only names the signature field of the most
     * recent one.
     */
    private String signFieldName;

    public String getSealImage() {
        return sealImage;
    }

    public void setSealImage(String sealImage) {
        this.sealImage = sealImage;
    }

    /**
     * The single shared instance returned by getGlobalQrModel. It is created on first use,
     * replaced by setGlobalQrModel and set back to null by clear.
     */
    private static GlobalQrModel globalQrModel;

    /**
     * 企业印章列表
     */
    private List<SealImage> sealImages;

    /**
     * One-slot queue that passes a signature result from putSignResult to takeSignResult. It stays
     * null until the first qrlogin, so both calls need a login first.
     */
    private BlockingQueue<String> signResultQueue;

    /**
     * Static, so it is shared by all instances and survives clear and setGlobalQrModel. With
     * capacity one it only ever holds the latest page image size.
     */
    private static BlockingQueue<Integer> pdfPageSizeQueue=new ArrayBlockingQueue<>(1);

    private static Map pdfCurrPageInfo=new HashMap();

    /**
     * 扫码登录接口调用
     *
     * @param jsonStr
     * @throws ClientException
     */
    public static void qrlogin(String jsonStr) throws ClientException {
        // A null or empty string is rejected before parsing. Text that is not a JSON object makes
        // fastjson throw its own exception rather than ClientException.
        if (jsonStr == null || "".equals(jsonStr)) {
            throw new ClientException("扫码结果为空.");
        } else {
            // Fields are written onto the shared instance, so a second login overwrites the first.
            // Keys absent from the JSON come back null from getString and clear the matching
            // field.
            GlobalQrModel loginModel = getGlobalQrModel();
            // Parsing happens before any field is written, so malformed input leaves the previous
            // session untouched.
            JSONObject loginJson=JSONObject.parseObject(jsonStr);
            loginModel.setPersonName(loginJson.getString("personName"));
            loginModel.setTelephoneNum(loginJson.getString("telephoneNum"));
            loginModel.setIdCart(loginJson.getString("idCart"));
            loginModel.setPersonalTransactionCode(loginJson.getString("personalTransactionCode"));
            loginModel.setUnifiedTransactionCode(loginJson.getString("unifiedTransactionCode"));
            loginModel.setSharedCodeStatus(loginJson.getString("sharedCodeStatus"));
            loginModel.setLegalCode(loginJson.getString("legalCode"));
            loginModel.setLegalName(loginJson.getString("legalName"));
            loginModel.setLegalRepresent(loginJson.getString("legalRepresent"));
            loginModel.setLegalIDCard(loginJson.getString("legalIDCard"));
            loginModel.setManagerTelephoneNum(loginJson.getString("managerTelephoneNum"));
            loginModel.setCertSn(loginJson.getString("certSn"));
            loginModel.setCaType(loginJson.getString("caType"));
            loginModel.setCaOrgType(loginJson.getString("caOrgType"));
            loginModel.setSignOriVal(loginJson.getString("signOriVal"));
            loginModel.setSignatureValue(loginJson.getString("signatureValue"));
            loginModel.setPubCert(loginJson.getString("pubCert"));
            loginModel.setAlgorithm(loginJson.getString("algorithm"));
            loginModel.setAccessToken(loginJson.getString("accessToken"));
            loginModel.setLoginUserType(loginJson.getString("loginUserType"));
            loginModel.setTid(loginJson.getString("tid"));
            loginModel.setAlgorithmType(loginJson.getString("algorithmType"));

            // Each login discards any signature result still waiting from an earlier session; the
            // queue itself stays, so a thread waiting in takeSignResult gets the next result.
            // putSignResult blocks if a result was put and not yet taken.
            if (loginModel.signResultQueue == null) {
                loginModel.signResultQueue = new ArrayBlockingQueue<String>(1);
            }
            loginModel.signResultQueue.clear();
            loginModel.isLogin = true;

        }
    }

    /**
     * 解析二维码返回的json
     *
     * @param jsonStr
     * @return
     */
    private static JSONObject parseJson(String jsonStr) {
        // Drops the first double quote, then the final character, then every backslash. For
        // example, the text "{\"a\":1}" including its outer quotes becomes {"a":1}.
        jsonStr = replaceLastChar(jsonStr.replaceFirst("\"", ""), "");
        return JSONObject.parseObject(jsonStr.replaceAll("\\\\", ""));
    }

    /**
     * 获取扫码通用参数
     * @return
     * @throws ClientException
     */
    public static String getQrCommonParams() throws ClientException {
        // Only seven values are returned. qrlogin and qrEncrypt never set signPubCert and
        // signCertSn, so those stay null unless their setters are called, and fastjson's
        // toJSONString leaves out null-valued keys by default.
        JSONObject result = new JSONObject();
        GlobalQrModel qrModel = getGlobalQrModel();
        // Throws before any field is read when no login has happened.
        checkLogin(qrModel.isLogin());
        result.put("accessToken", qrModel.getAccessToken());
        result.put("loginUserType", qrModel.getLoginUserType());
        result.put("personalTransactionCode", qrModel.getPersonalTransactionCode());
        result.put("unifiedTransactionCode", qrModel.getUnifiedTransactionCode());
        result.put("signPubCert", qrModel.getSignPubCert());
        result.put("signCertSn", qrModel.getSignCertSn());
        result.put("encPubCert", qrModel.getEncPubCert());
        return result.toJSONString();
    }

    /**
     * Any false value throws ClientException with the prompt to scan and log in first.
     */
    public static void checkLogin(boolean isLogin) throws ClientException{
        if(!isLogin) {
            throw new ClientException("请先扫码登录.");
        }
    }

    /**
     * 扫码登录加密接口调用
     *
     * @param jsonStr
     * @throws ClientException
     */
    public static void qrEncrypt(String jsonStr) throws ClientException {
        // Like qrlogin it rejects null or empty input, but it needs no prior login and only
        // replaces the two encryption certificate fields.
        if (jsonStr == null || "".equals(jsonStr)) {
            throw new ClientException("扫码结果为空.");
        } else {
            GlobalQrModel loginModel = getGlobalQrModel();
            JSONObject encryptJson=JSONObject.parseObject(jsonStr);
            loginModel.setEncPubCert(encryptJson.getString("encPubCert"));
            loginModel.setEncCertSn(encryptJson.getString("encCertSn"));

            // Writes the serial number to standard output rather than through LogUtil.
            System.out.println("encCertSn:" + loginModel.getEncCertSn());
        }
    }

    /**
     * 扫码获取印章信息
     * @param jsonStr
     * @throws ClientException
     */
    public static void qrSignInfo(String jsonStr) throws ClientException {
        if (jsonStr == null || "".equals(jsonStr)) {
            throw new ClientException("扫码结果为空.");
        } else {
            GlobalQrModel loginModel = getGlobalQrModel();
            // The seal list is replaced on each call before the emptiness check, so an empty JSON
            // array leaves an empty list, which makes chooseQrSealImg throw.
            JSONArray array=JSONArray.parseArray(jsonStr);
            loginModel.sealImages = new ArrayList<SealImage>();
            if(array ==null || array.size() == 0) {
                return;
            }
            for(Object obj : array) {
                // Each array element must be a JSON object; any other element type fails this cast
                // with ClassCastException.
                JSONObject json = (JSONObject) obj;
                SealImage seal = new SealImage();
                seal.setSealBelong(json.getString("sealBelong"));
                seal.setSealImage(json.getString("sealImage"));
                seal.setSealImageType(json.getString("sealImageType"));
                seal.setSealUrl(json.getString("sealUrl"));
                loginModel.sealImages.add(seal);
            }
        }
    }

    /**
     * 获取待签名的HashCode(SM2)
     *
     * @throws ClientException
     */
    public static String getHashCodeSM2(float x, float y, int pageNo, String filePath) throws ClientException {
        // Unlike getHashCodeRSA, it adds the logged-in public certificate to the request. It does
        // not call checkLogin, so without a login the pubCert entry is null. setSignatureORCodeDto
        // runs before the try, so its runtime exceptions pass through unwrapped.
        GlobalQrModel loginedQrModel = getGlobalQrModel();
        Map<String,Object> params = setSignatureORCodeDto(x,y,pageNo, filePath);
        params.put("pubCert", loginedQrModel.getPubCert());
        try {
            String qrUrl = ResourceFileUtil.getPropertyValue("qrUrl");
            // The millisecond timestamp after _ makes each request URL distinct. The leading ?&
            // puts an empty parameter before it.
            String url = qrUrl + "/sweepcodeSignController/getHashCodeSM2?&_="+new Date().getTime();
            String hashCode = HttpUtil.doPost(url, params);
            // Only CR-LF pairs are removed, so a lone \n or \r stays in the returned text;
            // "abc\r\ndef" becomes "abcdef".
            hashCode = hashCode.replaceAll("\\r\\n","");

            return hashCode;

        } catch (Exception e) {
            // Any exception from the property lookup, the post or the replace becomes this same
            // ClientException, and the original cause is dropped.
            throw new ClientException("获取HashCode失败.");
        }

    }


    /**
     * 获取待签名的HashCode(RSA)
     *
     * @throws ClientException
     */
    public static String getHashCodeRSA(float x, float y, int pageNo, String filePath) throws Exception{
        // Same flow as getHashCodeSM2 but without the pubCert entry. Failures inside the try are
        // wrapped in ClientException, while exceptions from setSignatureORCodeDto propagate as
        // they are.
        Map<String,Object> params = setSignatureORCodeDto(x,y,pageNo, filePath);
        try {
            String qrUrl = ResourceFileUtil.getPropertyValue("qrUrl");
            String url = qrUrl + "/sweepcodeSignController/getHashCodeRSA?&_="+new Date().getTime();
            String hashCode = HttpUtil.doPost(url, params);
            hashCode = hashCode.replaceAll("\\r\\n","");

            return hashCode;

        } catch (Exception e) {
            throw new ClientException("获取HashCode失败.");
        }

    }



    /** 扫码专用封装签名的参数：坐标、印章、文件路径
     * @return
     */
    private static Map<String,Object> setSignatureORCodeDto(float x, float y, int pageNo, String filePath) {
        // Backslashes become forward slashes, so C:\docs\a.pdf is both sent and stored as
        // C:/docs/a.pdf.
        filePath = filePath.replaceAll("\\\\", "/");
        GlobalQrModel loginedQrModel = getGlobalQrModel();
        loginedQrModel.tempFilePath = filePath;

        List<SealImage> sealImages = loginedQrModel.sealImages;
        // Uses the last seal from the most recent qrSignInfo call. The list must be non-null and
        // non-empty, otherwise this line throws NullPointerException or IndexOutOfBoundsException.
        SealImage sealImage = sealImages.get(sealImages.size()-1);

        // The name is the fixed prefix followed by the current millisecond count. It is also
        // stored on the instance, so getSignFieldName returns the value just sent.
        String signFieldName = "signFieldName" + new Date().getTime();// 唯一值
        loginedQrModel.signFieldName = signFieldName;

        Map<String,Object> json = new HashMap<>();
        // x is sent under coordinateLongitudinal, y under coordinateTransverse and pageNo under
        // coordinatePage.
        json.put("coordinateLongitudinal",x);
        json.put("coordinateTransverse",y);
        json.put("coordinatePage",pageNo);
        json.put("sealBelong",sealImage.getSealBelong());
        json.put("sealImage",sealImage.getSealImage());
        json.put("src",filePath);
        json.put("sealImageType",sealImage.getSealImageType());
        json.put("signFieldName",signFieldName);
        json.put("signatureReason","");//签名原因目前传空字符串

        return json;
    }

    /**
     * Lazily creates the shared instance on the first call. A call after clear gets a new empty
     * instance with isLogin false and no result queue.
     */
    public static GlobalQrModel getGlobalQrModel() {
        if (globalQrModel == null) {
            globalQrModel = new GlobalQrModel();
        }
        return globalQrModel;
    }

    /**
     * Although it is an instance method, it resets the static shared reference whichever instance
     * it is called on. The static page-size queue is left as it is.
     */
    public void clear() {
        globalQrModel = null;
    }

    /**
     * 存放签名结果
     * @param signResult
     */
    public static void putSignResult(String signResult) throws ClientException{
        // Blocks while an earlier result is still waiting in the one-slot queue. If interrupted,
        // it logs the interrupt and throws ClientException carrying its message.
        try {
            getGlobalQrModel().signResultQueue.put(signResult);
        } catch (InterruptedException ee) {
            LogUtil.error(ee);
            throw new ClientException("存放签名结果异常."+ee.getMessage());
        }
    }

    /**
     * 获取签名结果
     * @return
     * @throws ClientException
     */
    public static String takeSignResult() throws ClientException {
        String signResult = "";
        try {
            // Waits with no timeout until putSignResult supplies a value. An interrupt is turned
            // into ClientException, so the empty initial value is never returned.
            signResult = getGlobalQrModel().signResultQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new ClientException("获取签名结果异常."+e.getMessage());
        }
        return signResult;
    }


    /**
     * Replaces exactly the last character with newChar; "abc" with "" gives "ab". An empty input
     * makes replace throw StringIndexOutOfBoundsException because the start index becomes -1.
     */
    private static String replaceLastChar(String string,String newChar){
        StringBuilder sb = new StringBuilder(string);
        sb.replace(string.length()-1, string.length(),newChar);
        return sb.toString();
    }


    /**
     * 获取印章信息
     * @throws ClientException
     */
    public static String chooseQrSealImg() throws ClientException {
        GlobalQrModel loginModel = getGlobalQrModel();
        String sealImageBase64 = "";
        // Null and empty lists both give the same no-seal message.
        if(loginModel.sealImages==null ){
            throw new ClientException("获取证书印章失败,当前证书中无印章");
        }
        if(loginModel.sealImages.size()==0){
            throw new ClientException("获取证书印章失败,当前证书中无印章");
        }
        // The loop keeps only the last seal's image, which is the same seal that
        // setSignatureORCodeDto uses. An empty image throws below, but an image whose key was
        // missing stays null and is returned as null.
        for(SealImage sealImage : loginModel.sealImages ) {
            sealImageBase64=sealImage.getSealImage();
        }
        if("".equals(sealImageBase64)){
            throw new ClientException("获取证书印章失败,请先申请企业印章");
        }
        return sealImageBase64;

    }


    /**
     * 在队列中暂存 PDF 页面图片大小
     * @param pdfPageImgSize
     */
    public static void putPageImgQueue(Integer pdfPageImgSize) {
        //如果暂存队列中不为空，则先取出旧值，使 pdfPageSizeQueue 中始终最多只有一个值
        try {
            // When the slot is full the old value is taken out first, so put does not wait.
            // Storing 300 and then 450 leaves only 450.
            if (pdfPageSizeQueue.size()>=1) {
                pdfPageSizeQueue.take();
                pdfPageSizeQueue.put(pdfPageImgSize);
            } else {
                pdfPageSizeQueue.put(pdfPageImgSize);
            }
        } catch (InterruptedException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Averages the queued values with integer division, but with a capacity of one this is just
     * the latest stored size. An empty queue gives 0, and after putPageImgQueue(450) the result is
     * 450/1 = 450.
     */
    public static Integer getAveragePageSize(){
        if(pdfPageSizeQueue.size()==0){
            return 0;
        }else{
            Iterator ite=pdfPageSizeQueue.iterator();
            Integer totalSize=0;
            while (ite.hasNext()){
                Integer pageImgSize=(Integer)ite.next();
                totalSize+=pageImgSize;
            }
            return totalSize/pdfPageSizeQueue.size();
        }
    }

    /**
     * 清空 PdfPageSizeQueue 中数据
     */
    public static void  clearPdfPageSizeQueue(){
        // After clearing, getAveragePageSize returns 0 until the next putPageImgQueue.
        pdfPageSizeQueue.clear();
    }

    /**
     * Private, so code outside this class gets the shared instance through getGlobalQrModel.
     */
    private GlobalQrModel() {
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getTelephoneNum() {
        return telephoneNum;
    }

    public void setTelephoneNum(String telephoneNum) {
        this.telephoneNum = telephoneNum;
    }

    public String getIdCart() {
        return idCart;
    }

    public void setIdCart(String idCart) {
        this.idCart = idCart;
    }

    public String getPersonalTransactionCode() {
        return personalTransactionCode;
    }

    public void setPersonalTransactionCode(String personalTransactionCode) {
        this.personalTransactionCode = personalTransactionCode;
    }

    public String getUnifiedTransactionCode() {
        return unifiedTransactionCode;
    }

    public void setUnifiedTransactionCode(String unifiedTransactionCode) {
        this.unifiedTransactionCode = unifiedTransactionCode;
    }

    public String getSharedCodeStatus() {
        return sharedCodeStatus;
    }

    public void setSharedCodeStatus(String sharedCodeStatus) {
        this.sharedCodeStatus = sharedCodeStatus;
    }

    public String getLegalCode() {
        return legalCode;
    }

    public void setLegalCode(String legalCode) {
        this.legalCode = legalCode;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public String getLegalRepresent() {
        return legalRepresent;
    }

    public void setLegalRepresent(String legalRepresent) {
        this.legalRepresent = legalRepresent;
    }

    public String getLegalIDCard() {
        return legalIDCard;
    }

    public void setLegalIDCard(String legalIDCard) {
        this.legalIDCard = legalIDCard;
    }

    public String getManagerTelephoneNum() {
        return managerTelephoneNum;
    }

    public void setManagerTelephoneNum(String managerTelephoneNum) {
        this.managerTelephoneNum = managerTelephoneNum;
    }

    public String getCertSn() {
        return certSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public String getCaType() {
        return caType;
    }

    public void setCaType(String caType) {
        this.caType = caType;
    }

    public String getCaOrgType() {
        return caOrgType;
    }

    public void setCaOrgType(String caOrgType) {
        this.caOrgType = caOrgType;
    }

    public String getSignOriVal() {
        return signOriVal;
    }

    public void setSignOriVal(String signOriVal) {
        this.signOriVal = signOriVal;
    }

    public String getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(String signatureValue) {
        this.signatureValue = signatureValue;
    }

    public String getPubCert() {
        return pubCert;
    }

    public void setPubCert(String pubCert) {
        this.pubCert = pubCert;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getLoginUserType() {
        return loginUserType;
    }

    public void setLoginUserType(String loginUserType) {
        this.loginUserType = loginUserType;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getEncPubCert() {
        return encPubCert;
    }

    public void setEncPubCert(String encPubCert) {
        this.encPubCert = encPubCert;
    }

    public String getEncCertSn() {
        return encCertSn;
    }

    public void setEncCertSn(String encCertSn) {
        this.encCertSn = encCertSn;
    }

    public void setAlgorithmType(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public String getSignFieldName() {
        return signFieldName;
    }

    @Override
    public String toString() {
        // Covers the identity, certificate and token fields, but not the seals, the
        // signing-certificate or PDF signature fields, the queue or the login flag.
        return "GlobalQrModel{" +
                "personName='" + personName + '\'' +
                ", telephoneNum='" + telephoneNum + '\'' +
                ", idCart='" + idCart + '\'' +
                ", personalTransactionCode='" + personalTransactionCode + '\'' +
                ", unifiedTransactionCode='" + unifiedTransactionCode + '\'' +
                ", sharedCodeStatus='" + sharedCodeStatus + '\'' +
                ", legalCode='" + legalCode + '\'' +
                ", legalName='" + legalName + '\'' +
                ", legalRepresent='" + legalRepresent + '\'' +
                ", legalIDCard='" + legalIDCard + '\'' +
                ", managerTelephoneNum='" + managerTelephoneNum + '\'' +
                ", certSn='" + certSn + '\'' +
                ", caType='" + caType + '\'' +
                ", caOrgType='" + caOrgType + '\'' +
                ", signOriVal='" + signOriVal + '\'' +
                ", signatureValue='" + signatureValue + '\'' +
                ", pubCert='" + pubCert + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", loginUserType='" + loginUserType + '\'' +
                ", tid='" + tid + '\'' +
                ", algorithmType='" + algorithmType + '\'' +
                ", encPubCert='" + encPubCert + '\'' +
                ", encCertSn='" + encCertSn + '\'' +
                '}';
    }

    /**
     * Replaces the shared instance; passing null has the same effect as clear.
     */
    public static void setGlobalQrModel(GlobalQrModel globalQrModel) {
        GlobalQrModel.globalQrModel = globalQrModel;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public BlockingQueue<String> getSignResultQueue() {
        return signResultQueue;
    }

    public void setSignResultQueue(BlockingQueue<String> signResultQueue) {
        this.signResultQueue = signResultQueue;
    }

    public String getPdfSignOriVal() {
        return pdfSignOriVal;
    }

    public void setPdfSignOriVal(String pdfSignOriVal) {
        this.pdfSignOriVal = pdfSignOriVal;
    }

    public String getPdfSignatureValue() {
        return pdfSignatureValue;
    }

    public void setPdfSignatureValue(String pdfSignatureValue) {
        this.pdfSignatureValue = pdfSignatureValue;
    }

    public String getSignPubCert() {
        return signPubCert;
    }

    public void setSignPubCert(String signPubCert) {
        this.signPubCert = signPubCert;
    }

    public String getSignCertSn() {
        return signCertSn;
    }

    public void setSignCertSn(String signCertSn) {
        this.signCertSn = signCertSn;
    }

    /**
     * One seal entry built by qrSignInfo from a JSON object. Its getters supply
     * setSignatureORCodeDto and chooseQrSealImg.
     */
    static class SealImage{
        /**
         * 印章类型
         */
        private String sealImageType;
        /**
         * base64图片
         */
        private String sealImage;

        private String sealBelong ;

        private String sealToOrgId;
        /**
         * 预览图片
         */
        private String sealUrl;

        public String getSealImageType() {
            return sealImageType;
        }

        public void setSealImageType(String sealImageType) {
            this.sealImageType = sealImageType;
        }

        public String getSealImage() {
            return sealImage;
        }

        public void setSealImage(String sealImage) {
            this.sealImage = sealImage;
        }

        public String getSealBelong() {
            return sealBelong;
        }

        public void setSealBelong(String sealBelong) {
            this.sealBelong = sealBelong;
        }

        public String getSealUrl() {
            return sealUrl;
        }

        public void setSealUrl(String sealUrl) {
            this.sealUrl = sealUrl;
        }

        @Override
        public String toString() {
            return "SealImage{" +
                    "sealImageType='" + sealImageType + '\'' +
                    ", sealImage='" + sealImage + '\'' +
                    ", sealBelong='" + sealBelong + '\'' +
                    ", sealUrl='" + sealUrl + '\'' +
                    '}';
        }
    }

}
