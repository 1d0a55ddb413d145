/*
 * Builds the server endpoint URLs from a base address that is read once when the class loads, so
 * setting the property later has no effect.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

/**
 * 服务器地址：系统属性 zzzc.server 可指向别的服务器（测试与启动时指向本机的替身服务器）
 */
public class ServerUrls {
    public static final String BASE = System.getProperty("zzzc.server", "http://203.0.113.10:9010/zzzc2/");
    public static final String smsUrl = BASE + "sms/send";
    public static final String secureSmsUrl = BASE + "sms/secure";
}
