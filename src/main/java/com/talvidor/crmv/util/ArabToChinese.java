/*
 * Spells a double as a Chinese uppercase money amount. Digits are walked from the least
 * significant end, and each digit's numeral is pushed after its place unit onto a shared stack, so
 * popping yields reading order. popToString drains the stack and merges redundant 零 markers.
 * transArab2Chinese runs this once for the integer part, which gets 元, and once for the first two
 * decimal places, which get 角 and 分.
 */
package com.talvidor.crmv.util;

import java.math.BigDecimal;
import java.util.Stack;

public class ArabToChinese {

	public Stack<String> stack = new Stack<String>();

	public void pushToStack(Stack<String> stack, char ch) {
		switch (ch) {
		case '0':
			stack.push("零");
			break;
		case '1':
			stack.push("壹");
			break;
		case '2':
			stack.push("贰");
			break;
		case '3':
			stack.push("叁");
			break;
		case '4':
			stack.push("肆");
			break;
		case '5':
			stack.push("伍");
			break;
		case '6':
			stack.push("陆");
			break;
		case '7':
			stack.push("柒");
			break;
		case '8':
			stack.push("捌");
			break;
		case '9':
			stack.push("玖");
			break;
		}
	}

	/**
	 * Units cycle 拾, 佰, 仟 within each 4-digit group; 萬 is pushed at positions 5, 13, … and 亿 at 9,
	 * 17, …. Trace "105": the stack gets 伍,拾,零,佰,壹 and pops to 壹佰零拾伍, which popToString turns into
	 * 壹佰零伍.
	 */
	public void pushToStack_(Stack<String> stack, String intString) {
		char ch = 0;
		int position = 0;
		int wan = 5;
		int yi = 9;
		int hnum = 0;
		for (int i = intString.length() - 1, j = 1; i >= 0; --i) {
			ch = intString.charAt(i);
			position++;
			/** 插入单位 **/
			if (++hnum == 2) {
				stack.push("拾");
			} else if (hnum == 3) {
				stack.push("佰");
			} else if (hnum == 4) {
				stack.push("仟");
				hnum = 0;
			}
			if (position == wan) {
				stack.push("萬");
				wan += 8;
			}
			if (position == yi) {
				stack.push("亿");
				yi += 8;
			}
			// A zero at position j is not pushed, and j then moves 4 places to the next group's
			// lowest digit; j starts at 1 and advances only after such a skip.
			if (position == j && ch == '0') {
				j += 4;
				continue;
			}
			this.pushToStack(stack, ch);
		}
	}

	public String popToString(Stack<String> stack) {
		StringBuffer ret = new StringBuffer();
		while (!stack.empty()) {
			ret.append(stack.pop());
		}
		String ret_ = ret.toString();
		ret_ = ret_.replaceAll("零仟", "零");
		ret_ = ret_.replaceAll("零佰", "零");
		ret_ = ret_.replaceAll("零拾", "零");
		ret_ = ret_.replaceAll("[零]+", "零");
		ret_ = ret_.replaceAll("零萬", "萬");
		ret_ = ret_.replaceAll("零亿", "亿");
		ret_ = ret_.replace("零角", "");
		ret_ = ret_.replace("零分", "");
		return ret_;
	}

	public static String transArab2Chinese(double v) {

		String vstr = String.valueOf(v);
		if (vstr.equals("0.0"))
			return "";
		if (vstr.indexOf('E') != -1)
			vstr = new BigDecimal(vstr).toPlainString();

		ArabToChinese arab = new ArabToChinese();

		// 分开转换整数部分和小数部分
		int pos = vstr.indexOf('.');
		if (-1 != pos) {
			String dstr = vstr.substring(pos + 1);
			vstr = vstr.substring(0, pos);
			arab.pushToStack_(arab.stack, vstr);
			String dx = arab.popToString(arab.stack);
			dx += "元";

			int position = 0;
			// One decimal digit is padded so both 角 and 分 exist; 12.0 gives 零角零分, which
			// popToString reduces to nothing, so the result is 壹拾贰元.
			if (dstr.length() == 1) {
				dstr += "0";
			}
			for (int i = 1; i >= 0; i--) {
				char ch = dstr.charAt(i);
				if (++position == 1) {
					arab.stack.push("分");
				}
				if (position == 2) {
					arab.stack.push("角");
				}
				arab.pushToStack(arab.stack, ch);
			}
			String xs = arab.popToString(arab.stack);
			dx = dx.replace("零元", "元");
			return dx + xs;

		}

		// 整数转换
		arab.pushToStack_(arab.stack, vstr);
		String result = arab.popToString(arab.stack);
		result += "元";
		result = result.replace("零元", "元");
		return result;
	}

}
