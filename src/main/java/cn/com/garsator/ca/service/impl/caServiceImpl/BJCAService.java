/*
 * Reuses all of the HBCAService control logic with its own control ProgID, error method
 * "GetLastError" and seal method "Pdf_Get_Stamp", and overrides only the CA type.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.utils.ClientException;

/**
 * 北京CA：通过北京CA签章控件（与BJCASignUtil同一控件）使用证书。
 * 控件调用失败时抛出异常，错误信息由GetLastError取得。
 */
public class BJCAService extends HBCAService {

    private static final String PROG_ID = "CLSID:{1A5F8EA9-5A10-47EF-81E7-DF7AD23955BC}";

    /**
     * 打开控件并读取证书；isNeedCa为true时校验CA密码，密码错误抛出PasswordErrorException
     */
    public BJCAService(boolean isNeedCa, String caPassword) throws ClientException {
        // Password padding is therefore HBCAService's digest-based scheme, not CFCAService's.
        super(PROG_ID, "GetLastError", "北京CA", "Pdf_Get_Stamp", isNeedCa, caPassword);
    }

    @Override
    public String getCaType() {
        return "BJCA";
    }
}
