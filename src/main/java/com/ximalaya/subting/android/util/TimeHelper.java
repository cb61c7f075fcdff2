/*
 * Formats times for display. countTime2 and CountTime turn a millisecond timestamp string into an
 * absolute or relative Chinese label, and secondToMinute turns a second count into a clock string.
 * For blank input the first two return a fixed error text; non-numeric input makes Long.valueOf
 * throw NumberFormatException.
 */
package com.ximalaya.subting.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间帮助类
 * 
 */
public class TimeHelper {
	/**
	 * 按时间远近显示时间 eg："今天 21:03" , "07-20 10:59" , "2011-12-23 15:52"
	 * 
	 * @param cTime
	 *            时间数字字符串
	 * @return
	 */
	public static String countTime2(String cTime) {
		String date = "";
		if (Utilities.isBlank(cTime)) {
			date = "传入日期有误";
		} else {
			// Compares calendar years first, then day-of-year ("D") within the same year. An
			// earlier year gets the full date; an earlier day gets month, day and time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			Date curD = new Date();
			Date cDate = new Date(Long.valueOf(cTime));
			if (Integer.valueOf(sdf.format(curD)) > Integer.valueOf(sdf
					.format(cDate))) {
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				date = sdf.format(cDate);
				return date;
			} else {
				sdf = new SimpleDateFormat("D");
				if (Integer.valueOf(sdf.format(curD)) > Integer.valueOf(sdf
						.format(cDate))) {
					sdf = new SimpleDateFormat("MM-dd HH:mm");
					date = sdf.format(cDate);
				} else if (Integer.parseInt(sdf.format(curD)) == Integer
						.parseInt(sdf.format(cDate))) {
					// On the same day the elapsed seconds decide: at least an hour shows 今天 and
					// the clock time, at least a minute shows N分钟前, anything less shows 刚刚. For
					// example, 150 s elapsed gives mins 2 and "2分钟前". A later day this year
					// matches neither branch and returns "".
					cTime = String.valueOf((System.currentTimeMillis() - Long
							.valueOf(cTime)) / 1000);
					if (cTime != null && Utilities.isNotBlank(cTime)) {
						long countTime = Long.valueOf(cTime).longValue();
						long hours = (countTime % (60 * 60 * 24)) / (60 * 60);
						long mins = (countTime % 3600) / 60;
						long seconds = (countTime % 60) / 60;
						if (hours != 0) {
							sdf = new SimpleDateFormat("HH:mm");
							return "今天 "+sdf.format(cDate);
						} else if (mins != 0) {
							return mins + "分钟前";
						} else if (seconds >= 0)
							return "刚刚";
					}
				}

			}
		}

		return date;
	}

	public static String CountTime(String cTime) {
		String date = "";
		if (Utilities.isBlank(cTime)) {
			date = "传入日期有误";
		} else {
			cTime = String.valueOf((System.currentTimeMillis() - Long
					.valueOf(cTime)) / 1000);
			if (cTime != null && Utilities.isNotBlank(cTime)) {
				long countTime = Long.valueOf(cTime);
				// Units are tried from largest down, using 360-day years and 30-day months. For
				// example, 864000 s (10 days) gives years 0, months 0, weeks 1, so "1周前".
				long years = countTime / (60 * 60 * 24 * 360);
				long months = countTime / (60 * 60 * 24 * 30);
				long weeks = countTime/(60*60*24*7);
				long days = countTime / (60 * 60 * 24);
				long hours = (countTime % (60 * 60 * 24)) / (60 * 60);
				long mins = (countTime % 3600) / 60;
				long seconds = (countTime % 60) / 60;
				StringBuffer sb = new StringBuffer();
				if (years != 0) {
					sb.append(years+"年");
					date = sb.toString() + "前";
				} else if (months != 0) {
					sb.append(months + "个月");
					date = sb.toString() + "前";
				}else if(weeks!=0){
					sb.append(weeks+"周");
					date=sb.toString()+"前";
				} else if (days != 0) {
					sb.append(days + "天");
					date = sb.toString() + "前";
				} else if (hours != 0) {
					sb.append(hours + "小时");
					date = sb.toString() + "前";
				} else if (mins != 0) {
					sb.append(mins + "分钟");
					date = sb.toString() + "前";
				} else if (seconds != 0) {
					sb.append(seconds + "秒");
					date = sb.toString() + "前";
				}
			} else
				date = "";
		}

		return date;
	}

	public static String secondToMinute(String second){
		try {
			StringBuffer stringBuffer = new StringBuffer();  
			double secondS = Double.valueOf(second);
	        // The cast applies before the division, so fractions are dropped. For example,
	        // "3725.6" gives 1 h, 2 min and 5 s, shown as "01:02:05". Hours appear only when
	        // positive.
	        int hour = (int) secondS/3600;  
	        int remain = (int) secondS%3600;  
	        int minute = remain/60;  
	        remain = remain%60;  
	        int secondE = remain;
	        
	        if(hour > 0){
		        if (hour > 9) {
		        	stringBuffer.append(hour+":");
				}else{
					stringBuffer.append("0"+hour+":");
				}
	        }
	        
	        if (minute > 9) {
	        	stringBuffer.append(minute+":");
			}else{
				stringBuffer.append("0"+minute+":");
			}
	        if (secondE > 9) {
	        	stringBuffer.append(secondE);
			}else{
				stringBuffer.append("0"+secondE);
			}
	        
	        return stringBuffer.toString();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "未知";
		}
        

	}

}
