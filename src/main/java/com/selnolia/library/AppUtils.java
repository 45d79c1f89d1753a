/*
 * Static helpers: AES decryption of Base64 text, formatting a second count as a clock string, and
 * a check for Wi-Fi on the active network. The class extends ViewHelper, and formatDuration calls
 * that class's formatTimePart without qualifying it.
 */
package com.selnolia.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.belmefen.framework.library.util.ViewHelper;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils extends ViewHelper {

    /**
     * Returns the UTF-8 plaintext, or null when the key is null, the key is not 16 characters
     * long, or any step throws. Errors are printed, not rethrown. Sixteen ASCII characters give a
     * 16-byte AES-128 key. With NoPadding, the decoded bytes must be a multiple of 16 long or
     * doFinal fails, and any padding bytes inside the data stay in the returned string.
     */
    public static String decryptAes(String strContent, String key) throws Exception {
        String sReturn = null;

        try {
            if (key == null) {
                System.out.print("Key为空null");
            } else if (key.length() != 16) {
                System.out.print("Key长度不是16位");
            } else {
                byte[] raw = key.getBytes("utf-8");
                SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

                byte[] outbuf = Base64.decode(strContent.getBytes(), 0, strContent.getBytes().length, Base64.DEFAULT);

                try {
                    byte[] strfinal = cipher.doFinal(outbuf);
                    sReturn = new String(strfinal, "utf-8");

                } catch (Exception doFinalError) {
                    System.out.println(doFinalError.toString());
                }
            }
        } catch (Exception initError) {

            System.out.println(initError.toString());

        }


        return sReturn;
    }


    /**
     * 视频时间格式化
     *
     * @param seconds 秒数
     * @return 格式化后的 时间
     */
    public static String formatDuration(int seconds) {
        // Under an hour the result is minutes:seconds, e.g. 125 gives m=2, s=5. From 3600 up it is
        // hours:minutes:seconds, e.g. 3725 gives m=62, then h=1, m=2, s=3725-3720=5. From 360000
        // seconds up (h over 99) the result is fixed at 99:59:59.
        int h, m, s;
        String resDuration = "";
        if (seconds <= 0) {
            resDuration = "00:00";
        } else {
            m = seconds / 60;
            if(m<60)
            {
                s = seconds % 60;
                resDuration = formatTimePart(m) + ":" + formatTimePart(s);
            }else{
                h = m / 60;
                if(h > 99)
                {
                    resDuration = "99:59:59";
                }else
                {
                    m = m % 60;
                    s = seconds - (h * 3600 + m * 60);
                    resDuration = formatTimePart(h) + ":" + formatTimePart(m) + ":" + formatTimePart(s);
                }
            }
        }
        return resDuration;
    }

    /**
     * 判断是Wi-Fi连接
     *
     * @param context 上下文
     * @return 真或假
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all, so the result is false. Only an active
        // network of type Wi-Fi yields true.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
