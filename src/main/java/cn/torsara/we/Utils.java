/*
 * Builds a standalone error page as a data URL: the error code plus the HTML-escaped description
 * and failing URL go into a small HTML body, which is percent-encoded after the text/html prefix.
 */
package cn.torsara.we;

import android.net.Uri;
import android.text.TextUtils;

public class Utils {

    //加载失败时显示的错误页，不依赖任何文件
    public static String getErrorURL(int errorCode, String description, String failingUrl) {
        String html = "<html><body><h3>Error " + errorCode + "</h3><p>"
                + TextUtils.htmlEncode(description) + "</p><p>"
                + TextUtils.htmlEncode(failingUrl) + "</p></body></html>";
        return "data:text/html;charset=utf-8," + Uri.encode(html);
    }
}
