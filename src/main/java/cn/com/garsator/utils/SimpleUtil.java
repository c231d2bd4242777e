/*
 * Returns the extension from the last dot, such as .png for a/b.c.png, or null when the path has
 * no dot.
 */
package cn.com.garsator.utils;

public class SimpleUtil {
    /**
     * 根据路径提取文件扩展名
     * @param path
     * @return
     */
    public static String getExtByPath(String path) {
        if(path.length()>0 && path.indexOf(".")!=-1){
            return path.substring(path.lastIndexOf("."));
        }
        return null;
    }
}
