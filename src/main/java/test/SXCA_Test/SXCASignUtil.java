/*
 * Drives a hardware security key through four ActiveX components, called with JACOB, for several
 * tasks: checking that a key is present, reading certificates, PIN login, envelope encryption,
 * signing and verifying strings, stamping seals into PDF files and reading a seal preview image.
 * It also encrypts and decrypts files with 3DES-CBC through SymmetricUtil, using a 24-character
 * key from genRandomKey. The components and their dispatches are static, so every instance shares
 * them, and they are created when the class loads. signData and verifySignData each open a session
 * on the shared VCTK dispatch with Initialize and close it with Finalize.
 */
package test.SXCA_Test;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.IOException;
import java.security.SecureRandom;

public class SXCASignUtil {
	
	/**
	 * Created during static initialisation, so if this component cannot be instantiated the class
	 * itself fails to load. getObject supplies the dispatch that every Dispatch.call below
	 * targets.
	 */
	private static ActiveXComponent SXCASIGN = new ActiveXComponent("CLSID:6FA144DC-ADDC-75EE-B5D5-7F5519F93C36");
	private static Dispatch SXCASIGNDISPATCH = SXCASIGN.getObject();
	
	private static ActiveXComponent VCTK = new ActiveXComponent("CLSID:B0EF56AD-D711-412D-BE74-A751595F3633");
	private static Dispatch VCTKDISPATCH = VCTK.getObject();
	
	private static ActiveXComponent AIP = new ActiveXComponent("CLSID:FF1FE7A0-0578-4FEE-A34E-FB21B277D561");
	private static Dispatch AIPDISPATCH  = AIP.getObject();
	
	private static ActiveXComponent DMAkESEALV61 = new ActiveXComponent("CLSID:3F1A0364-AD32-4E2F-B550-14B878E2ECB1");
	private static Dispatch DMAkESEALV61DISPATCH  = DMAkESEALV61.getObject();
	
	/**
	 * The only two signFlag values signData handles. Any other value makes it return null.
	 */
	private static int ATTACH_SIGN = 1;//attach sign
	private static int DETACH_SIGN = 0;//detach sign
	
	/**
	 * verifyPinCode succeeds only when SXCA_Login returns exactly this string.
	 */
	private static String LOGIN_SUCCESS = "success";
	
	/**
	 * Configuration passed to Initialize before each sign or verify session. It names an SKF
	 * library and sets SHA1, with sm3 as the hash for SM2.
	 */
	private static String param = "<?xml version=\"1.0\" encoding=\"utf-8\"?><authinfo><liblist><lib type=\"SKF\" version=\"1.1\" dllname=\"U3hjYUNzcDExXzMwMDBHTS5kbGw=\" ><algid val=\"SHA1\" sm2_hashalg=\"sm3\"/></lib></liblist></authinfo>";
	/**
	 * Issuer DN given to SetCert, which makes signing use a certificate from this issuer.
	 */
	private static String CERTISSUSER_DN = "CN=ShanXi Digital Certificate Authority,O=ShanXi Digital Certificate Authority,L=TaiYuan,S=ShanXi,C=CN";
	
    /**
     * Returns true only when SXCA_GetKeyCount reports a positive count. Zero or a negative value
     * gives false.
     */
    public boolean keyReady() { 
    	Variant result = Dispatch.call(SXCASIGNDISPATCH, "SXCA_GetKeyCount");
    	if(result.getInt() > 0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public String getCertificate(String type) {
    	Variant result = Dispatch.call(SXCASIGNDISPATCH, "SXCA_GetCert",new Object[] {type,""});
    	return result.getString();
    }
    
    /**
     * itemNo picks which certificate field SXCA_GetCertInfo returns. The result comes back as a
     * string.
     */
    public String getCertDetail(String strCert, int itemNo) {
    	Variant result = Dispatch.call(SXCASIGNDISPATCH, "SXCA_GetCertInfo", new Object[]{strCert, itemNo});
    	return result.getString();
    }
    
    /**
     * Builds 24 characters, each drawn by SecureRandom from a 36-symbol alphabet, which gives
     * about 24 × 5.17 ≈ 124 bits. These characters are single-byte, so getBytes in encryptFile and
     * decryptFile yields the 24 bytes a 3DES key needs.
     */
    public String genRandomKey() {
		SecureRandom random = new SecureRandom(); 
		StringBuffer valSb = new StringBuffer();  
		String charStr = "0123456789abcdefghijklmnopqrstuvwxyz";  
		int charLength = charStr.length();  
		for (int i = 0; i < 24; i++) {  
			int index = random.nextInt(charLength);  
			valSb.append(charStr.charAt(index));  
		}
		return valSb.toString();
	}

    /**
     * The order matters: Initialize, then choose the certificate by issuer DN, then the UTF-8
     * setting, then sign, and only then Finalize. The Variant holding the signature has already
     * been returned before Finalize runs.
     */
    public String signData(String originData, int signFlag) {
    	Dispatch.call(VCTKDISPATCH, "Initialize", new Object[] {param});
    	Dispatch.call(VCTKDISPATCH, "SetCertChooseType",new Object[] {0});
    	Dispatch.call(VCTKDISPATCH, "SetCert",new Object[] {"SC", "", "", "", CERTISSUSER_DN, "" });
    	Dispatch.call(VCTKDISPATCH, "SetFileNameUseUTF8", new Object[] {1});
    	// 1 produces an attached signature that carries originData. 0 produces a detached
    	// signature only. Both pass an empty first argument.
    	if(ATTACH_SIGN == signFlag){
    		Variant result = Dispatch.call(VCTKDISPATCH, "AttachSignStr",new Object[] {"", originData});
    		Dispatch.call(VCTKDISPATCH, "Finalize");
    		return result.getString();
    	}else if(DETACH_SIGN == signFlag){
    		Variant result = Dispatch.call(VCTKDISPATCH, "DetachSignStr",new Object[] {"", originData});
    		Dispatch.call(VCTKDISPATCH, "Finalize");
    		return result.getString();
    	}else{
    		return null;
    	}
    }

    /**
     * Success is judged only by getCertInfo("VS", 0, "") returning a non-empty string after the
     * verify call.
     */
    public boolean verifySignData(String originData, String signData) {
    	Dispatch.call(VCTKDISPATCH, "Initialize", new Object[] {param});
    	Dispatch.call(VCTKDISPATCH, "SetFileNameUseUTF8", new Object[] {1});
    	// A null or empty originData selects attached verification, where the signature carries
    	// its own content. Otherwise the signature is checked against originData as a detached
    	// signature.
    	if(originData == null || "".equals(originData)){
    		Dispatch.call(VCTKDISPATCH, "VerifyAttachedSign",new Object[] {signData });
    		Variant result = Dispatch.call(VCTKDISPATCH, "getCertInfo",new Object[] { "VS", 0, "" });
    		Dispatch.call(VCTKDISPATCH, "Finalize");
    		if(result.getString() == null || "".equals(result.getString())){
    			return false;
    		}
    	}else{
    		Dispatch.call(VCTKDISPATCH, "VerifyDetachedSignStr",new Object[] {signData, originData});
    		Variant result = Dispatch.call(VCTKDISPATCH, "getCertInfo",new Object[] { "VS", 0, "" });
    		Dispatch.call(VCTKDISPATCH, "Finalize");
    		if(result.getString() == null || "".equals(result.getString())){
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Reads the whole input file, encrypts it with 3DES-CBC using the bytes of strRandomKey, and
     * writes the result. Any exception while reading or encrypting, or an IOException while
     * writing, gives false. Nothing is rethrown.
     */
    public boolean encryptFile(String inFile, String outFile, String strRandomKey) {
    	byte[] bytes = null;
		try {
			bytes = SymmetricUtil.des3EncodeCBC(strRandomKey.getBytes(), SymmetricUtil.getByteByFileName(inFile));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			SymmetricUtil.writeToFileFromByte(bytes, outFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }

    /**
     * strRandomKey must be the same string that was passed to encryptFile for the same file.
     */
    public boolean decryptFile(String inFile, String outFile, String strRandomKey) {
    	byte[] bytes = null;
		try {
			bytes = SymmetricUtil.des3DecodeCBC(strRandomKey.getBytes(), SymmetricUtil.getByteByFileName(inFile));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			SymmetricUtil.writeToFileFromByte(bytes, outFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }
    //签章，关键字定位
    public boolean sealPdfKeyword(String password, String originPdf, String signedPdf,String keyword,int[] pageNum, float x, float y) {
    	// Each step must return its success code before the next one runs: Login must give 0,
    	// while LoadFileEx and each SetValue must give 1. The first failure returns false at once.
    	Variant login = Dispatch.call(AIPDISPATCH, "Login",new Object[] {"",1,65535,"",""});
    	if(login.getInt() != 0){
    		return false;
    	}
    	
    	Variant loadFileEx = Dispatch.call(AIPDISPATCH, "LoadFileEx",new Object[] {originPdf,"pdf",0,0});
    	if(loadFileEx.getInt() != 1){
    		return false;
    	}
    	
    	Variant setValue = Dispatch.call(AIPDISPATCH, "SetValue",new Object[] {"SET_CERT_LOGIN",password});
    	if(setValue.getInt() != 1){
    		return false;
    	}
    	
    	
    	// Entries in pageNum are 1-based and are turned into 0-based indexes. For example, page 3
    	// with keyword "Seal" builds "AUTO_ADD:2,2,0,0,138,Seal)|(0,". The results of
    	// AddQifengSeal are not checked.
    	for (int i = 0; i < pageNum.length; i++) {
    		Dispatch.call(AIPDISPATCH, "AddQifengSeal",new Object[] {0,"AUTO_ADD:"+(pageNum[i]-1)+","+(pageNum[i]-1)+",0,0,138,"+keyword+")|(0,","","AUTO_ADD_SEAL_FROM_PATH"});
		}
    	// The save filter is set before SaveTo writes signedPdf.
    	Variant saveFileFilter = Dispatch.call(AIPDISPATCH, "SetValue",new Object[] {"SET_SAVEFILE_FILTER","PDF文件(*.pdf)|*.pdf||"});
    	if(saveFileFilter.getInt() != 1){
    		return false;
    	}
    	Variant saveTo = Dispatch.call(AIPDISPATCH, "SaveTo",new Object[] {signedPdf,"pdf","1"});
    	if(saveTo.getInt() != 1){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Follows the same login, load, password and save steps as sealPdfKeyword, but places each
     * seal at the given x and y instead of at a keyword.
     */
    public boolean sealPdfAbsolute(String password, String originPdf, String signedPdf, int[] pageNum, float x, float y) {
    	Variant login = Dispatch.call(AIPDISPATCH, "Login",new Object[] {"",1,65535,"",""});
    	if(login.getInt() != 0){
    		System.out.println("sealPdfAbsolute方法登录KEY失败");
    		return false;
    	}
    	
    	Variant loadFileEx = Dispatch.call(AIPDISPATCH, "LoadFileEx",new Object[] {originPdf,"pdf",0,0});
    	if(loadFileEx.getInt() != 1){
    		return false;
    	}
    	
    	Variant setValue = Dispatch.call(AIPDISPATCH, "SetValue",new Object[] {"SET_CERT_LOGIN",password});
    	if(setValue.getInt() != 1){
    		return false;
    	}
    	
    	
    	// For example, page 2 with x = 100 and y = 200 builds "1,100.0,0,200.0,50,1", because
    	// concatenating a float appends ".0".
    	for (int i = 0; i < pageNum.length; i++) {
    		Dispatch.call(AIPDISPATCH, "AddQifengSeal",new Object[] {0,(pageNum[i]-1)+","+x+",0,"+y+",50,1","","AUTO_ADD_SEAL_FROM_PATH"});
		}
    	Variant saveFileFilter = Dispatch.call(AIPDISPATCH, "SetValue",new Object[] {"SET_SAVEFILE_FILTER","PDF文件(*.pdf)|*.pdf||"});
    	if(saveFileFilter.getInt() != 1){
    		return false;
    	}
    	Variant saveTo = Dispatch.call(AIPDISPATCH, "SaveTo",new Object[] {signedPdf,"pdf","1"});
    	if(saveTo.getInt() != 1){
    		return false;
    	}
    	return true;
    }
    
    public boolean verifyPinCode(String pinCode) {
    	Variant variant = Dispatch.call(SXCASIGNDISPATCH, "SXCA_Login", new Object[]{pinCode});
    	if (LOGIN_SUCCESS.equals(variant.getString())) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * The envelope is produced by the key component from strData. Any failure surfaces only
     * through the string it returns.
     */
    public String encryptPubKey(String strData) {
    	Variant variant = Dispatch.call(SXCASIGNDISPATCH, "SXCA_EncryptEnvelopData", new Object[]{strData});
    	return variant.getString();
    }
    
    public String decryptPriKey(String strData) {
    	Variant variant = Dispatch.call(SXCASIGNDISPATCH, "SXCA_DecryptEnvelopData", new Object[]{strData});
    	return variant.getString();
    }
    
    /**
     * LoadSeal must run before GetPreviewImg(1) reads the preview image as a string.
     */
    public String getSignPicture() {
    	Dispatch.call(DMAkESEALV61DISPATCH, "LoadSeal");
    	Variant picBase64 = Dispatch.call(DMAkESEALV61DISPATCH, "GetPreviewImg", new Object[]{1});
    	return picBase64.getString();
    }
    /**
     * Demo run: it checks the key, tries the PIN, then seals four pages at fixed coordinates and
     * prints each result.
     */
    public static void main(String[] args) {
    	SXCASignUtil ca = new SXCASignUtil();
    	System.out.println(ca.keyReady());
    	System.out.println("password: "+ca.verifyPinCode("12345678"));
    	String srcPath = "D:\\test.pdf";
    	String encryptPath = "D:\\test.encrypt.pdf";
    	String decryptPath = "D:\\test.decrypt.pdf";
    	String sealPath = "D:\\test.seal.pdf";
    	String sealPath2 = "D:\\test.seal2.pdf";
    	int pageNum[] = new int[] {0,1,2,3};
    	System.out.println(ca.sealPdfAbsolute("12345678", srcPath, sealPath2, pageNum, 30000F, 30000F));
    	System.out.println("end");
	}

}
