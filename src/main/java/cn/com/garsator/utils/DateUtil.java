/*
 * Date format constants, plus helpers that compare a formatted date string with the current moment
 * and format the current time.
 */
package cn.com.garsator.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
  public static final String datePattern = "yyyy-MM-dd HH:mm:ss";
  public static final String datePattern1 = "yyyyMMddHHmmss";
  public static final String datePattern2 = "yyyy年MM月dd日 HH时mm分ss秒";
  public static final String datePattern3 = "yyyy/MM/dd HH:mm:ss";
  
  public static int compDate(String str, String pattern) throws ParseException
  {
    SimpleDateFormat sd = new SimpleDateFormat(pattern);
    
    Date date = new Date();
    
    // Positive when the parsed moment has already passed, negative when it is still ahead, and
    // zero when equal. A string that does not fit pattern throws ParseException.
    return date.compareTo(sd.parse(str));
  }
  
  public static String getNowTime()
  {
    Date now = new Date();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return simpleDateFormat.format(now);
  }
  
  public static void main(String[] args) throws ParseException
  {
    System.out.println(getNowTime());
  }
}
