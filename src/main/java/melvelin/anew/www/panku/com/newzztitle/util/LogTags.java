/*
 * Holds a shared log tag string for the utility classes.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

public class LogTags {
    //工具类的LogTag
    public static String utilTag = "UTIL";
}
