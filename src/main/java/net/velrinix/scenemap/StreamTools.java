/*
 * Reads an InputStream to its end in 1 KB chunks and decodes the bytes with the platform default
 * charset. The stream is closed by try-with-resources, and any exception is logged and returns
 * null.
 */
package net.velrinix.scenemap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTools {

    public static String streamToString(InputStream is){
        try (is) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //定义要写入的byte数组
            byte[] buffer = new byte[1024];
            int temp = -1;
            while((temp = is.read(buffer)) != -1){
                baos.write(buffer,0,temp);
            }
            baos.close();
            byte[] result = baos.toByteArray();
            return new String(result);
        } catch (Exception e) {
            Log.e("edog",e.toString());
        }
        return null;
    }

}
