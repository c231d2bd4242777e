/*
 * Turns an amount string into uppercase Chinese. toChinese rounds to cents, handles the sign and
 * the 角/分 part, and passes the integer digits to integerToChinese. That method splits the digits
 * into four-digit sections and reads each one with 拾/佰/仟 plus a section unit. A zeroPending flag
 * carries zeros across digits and sections, so a run of zeros is read as a single 零.
 */
package cn.com.garsator.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 人民币金额转换为中文大写，如 1234.5 转为 壹仟贰佰叁拾肆元伍角，100 转为 壹佰元整
 */
public class ConvertUpMoneyUtil {

	private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	/** 四位一节内的单位 */
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	/** 节的单位 */
	private static final String[] SECTION_UNITS = { "", "万", "亿", "万亿" };

	/**
	 * 金额转大写（四舍五入到分）
	 * @param money 金额字符串，如 "1234.56"
	 */
	public static String toChinese(String money) {
		// A malformed number makes BigDecimal throw NumberFormatException, and a null string fails
		// at trim.
		BigDecimal amount = new BigDecimal(money.trim()).setScale(2, RoundingMode.HALF_UP);
		StringBuilder sb = new StringBuilder();
		if (amount.signum() < 0) {
			sb.append("负");
			amount = amount.negate();
		}
		BigDecimal integerPart = amount.setScale(0, RoundingMode.DOWN);
		// For example, 12.345 rounds to 12.35, giving integer part 12, cents 35, jiao 3 and fen 5.
		int cents = amount.subtract(integerPart).movePointRight(2).intValue();
		int jiao = cents / 10;
		int fen = cents % 10;
		String integerStr = integerPart.toPlainString();
		// At most 16 integer digits are allowed, four for each of the four section units.
		if (integerStr.length() > SECTION_UNITS.length * 4) {
			throw new IllegalArgumentException("金额过大：" + money);
		}

		boolean hasInteger = integerPart.signum() > 0;
		if (hasInteger) {
			sb.append(integerToChinese(integerStr)).append("元");
		}
		if (jiao == 0 && fen == 0) {
			if (!hasInteger) {
				sb.append("零元");
			}
			sb.append("整");
			return sb.toString();
		}
		if (jiao > 0) {
			sb.append(DIGITS[jiao]).append("角");
		} else if (hasInteger) {
			sb.append("零");
		}
		if (fen > 0) {
			sb.append(DIGITS[fen]).append("分");
		}
		return sb.toString();
	}

	/** 整数部分转大写，逐节（四位）处理，中间的零只读一个 */
	private static String integerToChinese(String integerStr) {
		int sectionCount = (integerStr.length() + 3) / 4;
		// Left-pads with zeros to a multiple of four, so "12345" becomes "00012345".
		String padded = String.format("%" + (sectionCount * 4) + "s", integerStr).replace(' ', '0');
		StringBuilder sb = new StringBuilder();
		boolean started = false;
		boolean zeroPending = false;
		for (int s = 0; s < sectionCount; s++) {
			String section = padded.substring(s * 4, s * 4 + 4);
			int sectionIndex = sectionCount - 1 - s;
			// An all-zero section adds neither digits nor its unit, only a pending zero; 10000
			// therefore reads 壹万.
			if ("0000".equals(section)) {
				if (started) {
					zeroPending = true;
				}
				continue;
			}
			for (int i = 0; i < 4; i++) {
				int d = section.charAt(i) - '0';
				if (d == 0) {
					if (started) {
						zeroPending = true;
					}
					continue;
				}
				// For 100010, the sections "0010" and "0010" give 壹拾, then 万, then 零壹拾, so the
				// result is 壹拾万零壹拾. The pending zero left by the final digit is never written.
				if (zeroPending) {
					sb.append("零");
					zeroPending = false;
				}
				sb.append(DIGITS[d]).append(UNITS[3 - i]);
				started = true;
			}
			sb.append(SECTION_UNITS[sectionIndex]);
		}
		return sb.toString();
	}
}
