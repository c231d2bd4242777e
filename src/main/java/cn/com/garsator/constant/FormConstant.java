package cn.com.garsator.constant;

/**
 * 系统变量定义
 *
 */
public class FormConstant {

	/*
	 * 数据库公用常量
	 *
	 */
	public static final String YES = "1";
	
	/**
	 * Flag values are kept as strings, so they are compared with equals rather than as numbers.
	 */
	public static final String NO = "0";
	
	// XML generate Form 运用属性
	/** 是否暗码  1或0*/ 
	public static final String EVA_ATTR_IS_EVA_DARK = "IS_EVA_DARK";
}
