/*
 * Fetches a URL with a plain HTTP GET and returns the body as bytes or as UTF-8 text, with null
 * for any kind of failure.
 */
package jp.tordenor.nishitetsubustime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtil {
	
	public static String getHttpString(String destUri){
		byte[] result = getHttp(destUri);
		
		if (result != null) {
			try {
				return new String(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
		
	}
	
	//通信でバイト列を取得する
	public static byte[] getHttp(String uri) {
		byte[] result = null;
		HttpURLConnection con = null;
		InputStream in = null;
		ByteArrayOutputStream bo = null;
		try {
			con = (HttpURLConnection)new URL(uri).openConnection();
			con.setRequestMethod("GET");
			in = con.getInputStream();
			bo = new ByteArrayOutputStream();
			int len;
			byte[] tmp = new byte[1024];
			// The body is read in 1024-byte chunks until read signals the end; any exception
			// leaves result null, and the connection and streams are closed either way.
			while ((len = in.read(tmp)) > 0) {
				bo.write(tmp, 0, len);
			}
			result = bo.toByteArray();
		} catch (Exception e){

		} finally{
			try {
				if(con != null) con.disconnect();
				if(in != null) in.close();
				if(bo != null) bo.close();
			} catch (Exception e) {
			}
		}
		return result;
	}	

	
}
