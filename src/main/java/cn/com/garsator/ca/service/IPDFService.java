package cn.com.garsator.ca.service;

import java.util.List;
import java.util.Map;

/**
 * PDF签章服务接口
 */
public interface IPDFService {

	/** 在指定页的位置签章 */
	void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x,
			float y) throws Exception;

	/** 把表单数据以表格追加到PDF */
	void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception;

	/** 按关键字签章 */
	void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception;

	/** 撤销签章 */
	void deleteSign(String pdfPath) throws Exception;

	/** 撤销签章 */
	void deleteSign(String pdfPath, String password) throws Exception;

	/** 撤销多个签章 */
	void deleteMultiSign(String pdfPath, String password) throws Exception;
}
