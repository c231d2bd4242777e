/*
 * Collects host identifiers: IP address, subnet mask, MAC, disk serial, CPU id, memory size and OS
 * name. On Windows, MAC, disk and CPU come from PowerShellUtil; elsewhere, and for a MAC
 * PowerShell cannot give, Java's NetworkInterface is tried before OSHI. getLocalInterface is the
 * shared chooser behind the IP, mask and MAC getters. Most getters catch and log their failures
 * and return an empty string or 0.
 */
package cn.com.garsator.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * 本机信息：IP地址、MAC地址、硬盘编号、CPU编号、子网掩码、物理内存、操作系统。
 * Windows下MAC、硬盘、CPU取PowerShell结果（PowerShellUtil），其余系统用Java网卡信息和OSHI
 */
public class OSUtil {

	/** 虚拟网卡等不能标识本机的MAC（整址或厂商前缀，大写、以-分隔） */
	private static final String[] BLACK_MACS = {
			"00-00-00-00-00-00", "FF-FF-FF-FF-FF-FF",
			// VMware
			"00-05-69", "00-0C-29", "00-1C-14", "00-50-56",
			// VirtualBox
			"08-00-27", "0A-00-27",
			// Hyper-V
			"00-15-5D",
			// Parallels
			"00-1C-42",
			// Xen
			"00-16-3E",
			// Docker
			"02-42" };

	/**
	 * Case-insensitive match on os.name.
	 */
	private static boolean isWindows() {
		return getOSName().toLowerCase().contains("windows");
	}

	/** 操作系统名称，如 Windows 10、Linux */
	public static String getOSName() {
		return System.getProperty("os.name");
	}

	/** 物理内存大小（字节） */
	public static long getSizeOfPhysicalMemory() {
		try {
			// OSHI reports the total in bytes; any failure gives 0.
			return new SystemInfo().getHardware().getMemory().getTotal();
		} catch (Exception e) {
			LogUtil.error(e);
			return 0L;
		}
	}

	/** 本机IP地址（有IPv4地址的非回环网卡） */
	public static String getIpCode() {
		try {
			NetworkInterface ni = getLocalInterface();
			Inet4Address address = getIpv4(ni);
			if (address != null) {
				return address.getHostAddress();
			}
			// Used only when no usable interface has an IPv4 address; this is whatever the local
			// host name resolves to, which may be a loopback address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			LogUtil.error(e);
			return "";
		}
	}

	/** 子网掩码，如 255.255.255.0 */
	public static String getMaskStr() {
		try {
			NetworkInterface ni = getLocalInterface();
			if (ni == null) {
				return "";
			}
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getAddress() instanceof Inet4Address) {
					int prefix = ia.getNetworkPrefixLength();
					// The mask is built in a long so the shift stays clear of the sign bit: prefix
					// 24 gives 0xFFFFFF00, printed as 255.255.255.0. Only the interface's first
					// IPv4 address is used.
					long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
					return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "."
							+ (mask & 0xFF);
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return "";
	}

	/** MAC地址，如 00-1A-2B-3C-4D-5E */
	public static String getMacAddr() {
		// A non-empty PowerShell result is only formatted, not checked against the blacklist; an
		// empty one falls through to the other two sources.
		if (isWindows()) {
			String mac = PowerShellUtil.getMacAddr();
			if (!"".equals(mac)) {
				return formatMac(mac);
			}
		}
		try {
			NetworkInterface ni = getLocalInterface();
			if (ni != null && ni.getHardwareAddress() != null) {
				String mac = getMacFromBytes(ni.getHardwareAddress());
				if (!isBlackMac(mac)) {
					return mac;
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		try {
			HardwareAbstractionLayer hal = new SystemInfo().getHardware();
			// OSHI's interfaces are tried in order, and the first MAC that passes the blacklist
			// after formatting wins.
			for (NetworkIF netIf : hal.getNetworkIFs()) {
				String mac = formatMac(netIf.getMacaddr());
				if (!isBlackMac(mac)) {
					return mac;
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return "";
	}

	/** 硬盘编号（第一块有序列号的硬盘） */
	public static String getHardDiskNoForWindows() {
		// On Windows the PowerShell answer is returned as it is. Elsewhere the first disk whose
		// trimmed serial is neither blank nor "unknown" (in any case) wins.
		if (isWindows()) {
			return PowerShellUtil.getHardDiskNo();
		}
		try {
			for (HWDiskStore disk : new SystemInfo().getHardware().getDiskStores()) {
				String serial = disk.getSerial();
				if (serial != null && !"".equals(serial.trim()) && !"unknown".equalsIgnoreCase(serial.trim())) {
					return serial.trim();
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return "";
	}

	/** CPU编号 */
	public static String getCpuCode() {
		if (isWindows()) {
			return PowerShellUtil.getCpuCode();
		}
		try {
			String cpuId = new SystemInfo().getHardware().getProcessor().getProcessorIdentifier().getProcessorID();
			return cpuId == null ? "" : cpuId.trim();
		} catch (Exception e) {
			LogUtil.error(e);
			return "";
		}
	}

	/**
	 * 是否是黑名单MAC（虚拟网卡、全0等不能标识本机的地址）
	 */
	public static boolean isBlackMac(String mac) {
		// Null or blank counts as blacklisted. Matching is by prefix after formatMac, so
		// 00:0c:29:aa:bb:cc becomes 00-0C-29-AA-BB-CC and matches the entry 00-0C-29.
		if (mac == null || "".equals(mac.trim())) {
			return true;
		}
		String formatted = formatMac(mac);
		for (String black : BLACK_MACS) {
			if (formatted.startsWith(black)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取本机网卡：有非回环IPv4地址的网卡，优先MAC不在黑名单中的
	 */
	private static NetworkInterface getLocalInterface() throws Exception {
		// first keeps a fallback, so a host whose usable interfaces all have blacklisted or absent
		// MACs still gets one. Null is returned only when no interface is up with an IPv4 address.
		NetworkInterface first = null;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isLoopback() || !ni.isUp() || getIpv4(ni) == null) {
				continue;
			}
			if (first == null) {
				first = ni;
			}
			byte[] mac = ni.getHardwareAddress();
			if (mac != null && mac.length > 0 && !isBlackMac(getMacFromBytes(mac))) {
				return ni;
			}
		}
		return first;
	}

	private static Inet4Address getIpv4(NetworkInterface ni) {
		if (ni == null) {
			return null;
		}
		for (InetAddress ip : Collections.list(ni.getInetAddresses())) {
			if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
				return (Inet4Address) ip;
			}
		}
		return null;
	}

	private static String getMacFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i != 0) {
				sb.append("-");
			}
			// & 0xFF maps the signed byte to 0-255, so -1 prints as FF; bytes are joined with
			// dashes in uppercase.
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	private static String formatMac(String mac) {
		// aa:bb:cc:dd:ee:ff becomes AA-BB-CC-DD-EE-FF; null gives an empty string.
		return mac == null ? "" : mac.trim().replace(':', '-').toUpperCase();
	}
}
