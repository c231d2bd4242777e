/*
 * Runs a manual check of the CryptoKit library: main opens a session, selects the signing
 * certificate through the CSP named in strSM2CSPNameList, reads its subject DN, validates a PIN
 * and then releases the session. Errors inside the check are caught and reported through the
 * library's last error text, so release still runs. An exception from session creation skips both
 * the check and the release.
 */
package cn.com.garsator.demo;

import cfca.EBidding.CryptoKit;

public class CryptokitTest {

    CryptoKit test = new CryptoKit();
    String strSM2CSPNameList = "CFCA FOR UKEY CSP v1.1.0"; //USBKEY厂商的CSP名称
    /*
    创建Session
    */
    public void  CreateSession() throws Exception {
        test.createSession();
        System.out.println("createSession Success!");
    }

    /*
    释放Session
    */
    public void ReleaseSession() throws Exception{
        test.releaseSession();
    }

    public void TestAllMethod() throws Exception{
        try{
            boolean selectSignCertResult = test.selectSignCert("", "", "", this.strSM2CSPNameList);
            System.out.println("selectSignCertResult() result : " + selectSignCertResult);

            String strSignCertSubjectDN = test.getSignCertInfo("SubjectDN");
            System.out.println("strSignCertSubjectDN() result : " + strSignCertSubjectDN);

            boolean validatePinResult = test.validatePin("1234567");
            System.out.println("validatePinResult() result : " + validatePinResult);

        }catch(Exception e){

            // The library's own description of the failure is printed rather than the exception.
            String lastError = test.getLastErrorDesc();
            System.out.println("getLastErrorDesc() : " + lastError);
        }

    }
    public static void main(String[] args) throws Exception {
        CryptokitTest DoTest = new CryptokitTest();
        try{
            DoTest.CreateSession();
            //Call All Test
            DoTest.TestAllMethod();
            //Release
            DoTest.ReleaseSession();
        }catch(Exception e){
            System.out.println(e);
        }
    }
}
