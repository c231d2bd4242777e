/*
 * Measures wall-clock time from construction or the last start() call, and formats it as
 * milliseconds, seconds or minutes.
 */
package cn.com.garsator.utils;

import java.math.BigDecimal;

public class ExecTime {
	private long start = System.currentTimeMillis();
	private long end;
	
	public void start() {
		this.start = System.currentTimeMillis();
	}
	
	public void end() {
		this.end = System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		// Takes a fresh end time on every call, replacing any set by end(); for example, 90000 ms
		// gives 1500.0000, then 1.50 minutes.
		this.end = System.currentTimeMillis();
		long all = end-start;
		BigDecimal d1 = new BigDecimal(all+"");
		if(all<1000) {
			return all+" 毫秒";
		}else if(all<1000*60) {
			return d1.divide(new BigDecimal("1000"), 2, BigDecimal.ROUND_HALF_DOWN)+" 秒";
		}else {
			return d1.divide(new BigDecimal("60"),4,BigDecimal.ROUND_HALF_DOWN).divide(new BigDecimal("1000"), 2, BigDecimal.ROUND_HALF_DOWN) +" 分钟";
		}
	}
}
