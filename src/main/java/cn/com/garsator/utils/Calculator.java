/*
 * Evaluates arithmetic with a recursive-descent parser. parseExpression handles + and -, parseTerm
 * handles * and /, and parseFactor handles signs, parentheses and numbers; as a result, * and /
 * bind tighter, and operators of equal rank evaluate left to right. All methods share one cursor,
 * pos, into expr, advanced by eat, skipBlank and parseNumber. conversion runs one parse and
 * rejects the expression if any non-blank text remains.
 */
package cn.com.garsator.utils;

/**
 * 四则运算表达式计算：支持 + - * / 、括号、小数（含科学计数法）与正负号。
 * 表达式有误时抛出 IllegalArgumentException
 */
public class Calculator {

	private final String expr;
	private int pos;

	private Calculator(String expr) {
		this.expr = expr;
		this.pos = 0;
	}

	/**
	 * 计算表达式的值
	 * @param expr 已把 ${列} 替换成数字的表达式，如 "2*(3.5+1)"
	 */
	public static double conversion(String expr) {
		if (expr == null || expr.trim().isEmpty()) {
			throw new IllegalArgumentException("表达式为空");
		}
		Calculator calculator = new Calculator(expr);
		// For "2*(3.5+1)", parseTerm reads 2 and eats '*'. parseFactor then eats '(',
		// parseExpression returns 4.5 and the ')' is eaten, giving 9.0.
		double result = calculator.parseExpression();
		calculator.skipBlank();
		// Catches trailing text where the grammar stopped, such as "2 3" or "2e".
		if (calculator.pos < expr.length()) {
			throw new IllegalArgumentException("表达式错误：" + expr);
		}
		return result;
	}

	// 表达式 = 项 { (+|-) 项 }
	private double parseExpression() {
		double value = parseTerm();
		while (true) {
			skipBlank();
			if (eat('+')) {
				value += parseTerm();
			} else if (eat('-')) {
				value -= parseTerm();
			} else {
				return value;
			}
		}
	}

	// 项 = 因子 { (*|/) 因子 }
	private double parseTerm() {
		double value = parseFactor();
		while (true) {
			skipBlank();
			if (eat('*')) {
				value *= parseFactor();
			} else if (eat('/')) {
				// Plain double division, so dividing by zero gives Infinity or NaN instead of an
				// exception.
				value /= parseFactor();
			} else {
				return value;
			}
		}
	}

	// 因子 = (+|-) 因子 | ( 表达式 ) | 数字
	private double parseFactor() {
		skipBlank();
		if (eat('+')) {
			return parseFactor();
		}
		if (eat('-')) {
			// Signs nest, so "--3" is 3 and "-+3" is -3.
			return -parseFactor();
		}
		if (eat('(')) {
			double value = parseExpression();
			skipBlank();
			if (!eat(')')) {
				throw new IllegalArgumentException("表达式缺少右括号：" + expr);
			}
			return value;
		}
		return parseNumber();
	}

	private double parseNumber() {
		int start = pos;
		// Digits and dots are taken greedily. A malformed run such as "1.2.3" or "." reaches
		// parseDouble and becomes an IllegalArgumentException.
		while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
			pos++;
		}
		if (pos > start && pos < expr.length() && (expr.charAt(pos) == 'E' || expr.charAt(pos) == 'e')) {
			int mark = pos;
			pos++;
			if (pos < expr.length() && (expr.charAt(pos) == '+' || expr.charAt(pos) == '-')) {
				pos++;
			}
			int digits = pos;
			while (pos < expr.length() && Character.isDigit(expr.charAt(pos))) {
				pos++;
			}
			// An 'e' with no digits after it is not part of the number. pos goes back to the 'e',
			// which conversion then rejects as leftover text.
			if (pos == digits) {
				pos = mark;
			}
		}
		if (pos == start) {
			throw new IllegalArgumentException("表达式错误，位置" + start + "：" + expr);
		}
		try {
			return Double.parseDouble(expr.substring(start, pos));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("数字格式错误：" + expr.substring(start, pos), e);
		}
	}

	private boolean eat(char c) {
		if (pos < expr.length() && expr.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void skipBlank() {
		while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos))) {
			pos++;
		}
	}
}
