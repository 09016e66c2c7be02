/*
 * Parses a Chinese uppercase money string back into a decimal string. The text before 元 is scanned
 * left to right: a numeral is held in number until a following 拾, 佰 or 仟 scales it into section,
 * or it is added directly when it precedes 萬 or 亿 or ends the text. 萬 and 亿 move the running
 * section into tenThousand or billion. Between 元 and 角 only the first character is read, as
 * tenths.
 */
package com.talvidor.crmv.util;

public class ChineseToArabDigit {
    /**
     * 中文大写金额转成阿拉伯数字
     */
    public static String transChinese2Arab(String chiStr) {

        long result = 0L;//结果
        long section = 0L;//节
        long number = 0L;//辅助
        long billion = 0L;//亿
        long tenThousand = 0L;//万

        String chiStrSmall = null;
        // The fraction is taken only when 角 is present; a 分 digit is never read.
        if (chiStr.contains("角")) {
            int smallStrIndex = chiStr.indexOf("元");
            int smallStrLastIndex = chiStr.indexOf("角");

            chiStrSmall = chiStr.substring(smallStrIndex + 1, smallStrLastIndex);//小数字部分
        }

        // The input must contain 元, since indexOf returns -1 otherwise and substring(0, -1)
        // throws.
        int tenThousandIndex = chiStr.indexOf("元");
        String chiStrTenThousand = chiStr.substring(0, tenThousandIndex);
        chiStr = chiStrTenThousand;
        // On the last character next is not refreshed, so the digit cases test the final position
        // separately.
        char next = '元';//后驱
        char zon = '0';//存储每个字符
        int index = 0;//最后一个"亿"的索引号
        for (int i = 0; i < chiStr.length(); i++) {
            zon = chiStr.charAt(i);
            // lastIndexOf gives the same value on every pass; any 萬 to its left belongs to the 亿
            // group.
            index = chiStr.lastIndexOf('亿');//不存在时返回-1
            if(i != chiStr.length() - 1) {
                next = chiStr.charAt(i + 1);
            }
            switch (zon) {
                case '零': {
                    number = 0;
                    break;
                }
                case '壹': {
                    number = 1;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '贰': {
                    number = 2;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '叁':{
                    number = 3;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '肆':{
                    number = 4;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '伍':{
                    number = 5;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '陆':{
                    number = 6;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '柒':{
                    number = 7;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '捌':{
                    number = 8;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '玖':{
                    number = 9;
                    if(next == '萬' || next == '亿' || i == chiStr.length() - 1) {
                        section += number;
                    }
                    break;
                }
                case '拾':
                    // 拾, 佰 and 仟 multiply the numeral held from the previous character; after 零
                    // number is 0, so nothing is added.
                    section += 10 * number;
                    break;
                case '佰':
                    section += 100 * number;
                    break;
                case '仟':
                    section += 1000 * number;
                    break;
                case '萬':
                    // A 萬 left of the last 亿 is folded into billion, which that 亿 then multiplies
                    // by 100000000. A 萬 with no 亿 after it stores its section times 10000 in
                    // tenThousand.
                    if(index != -1 && i < index) {
                        section = section * 10000;
                        billion = section;
                        section = 0;
                    }
                    else if(index != -1 && i <= index) {
                        section = 0;
                    }
                    else {
                        tenThousand = section * 10000;
                        section = 0;
                    }
                    break;
                case '亿':
                    section = (billion + section) * 100000000;
                    billion = section;
                    section = 0;
                    break;
                default:
                    break;
            }
        }
        // The leftover section is whatever follows the final 萬 or 亿; for 壹萬贰仟元, tenThousand is
        // 10000 and section 2000, giving "12000".
        if (section != 0) {
            result = result + section;//将每个千，万，亿混合出的section加，总和则为所求
            section = 0;
        }
        //判断是否为”角“，是的话，重复操作
        double sr = 0.1;
        // The first fractional character maps to tenths, and an unrecognised one yields 0.1.
        if (chiStrSmall != null){
            switch (chiStrSmall.charAt(0)) {
                case '零':sr = 0.0;break;
                case '壹':sr = 0.1;break;
                case '贰':sr = 0.2;break;
                case '叁':sr = 0.3;break;
                case '肆':sr = 0.4;break;
                case '伍':sr = 0.5;break;
                case '陆':sr = 0.6;break;
                case '柒':sr = 0.7;break;
                case '捌':sr = 0.8;break;
                case '玖':sr = 0.9;break;
                default:sr = 0.1;break;
            }
        }
        //判断是否是小数
        if(chiStrSmall != null){
            // Adding the double makes the output a decimal string: 壹拾贰元伍角 gives 12 + 0.5 = "12.5",
            // while without 角 the long sum prints with no point, as "12".
            return String.valueOf(tenThousand + billion + result + sr);
        }

        return String.valueOf(tenThousand + billion + result);
    }
}
