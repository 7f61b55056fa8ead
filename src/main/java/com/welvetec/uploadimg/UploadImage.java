package com.welvetec.uploadimg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

/**
 * 同步的multipart/form-data POST：参数和文件一起提交，返回服务器的应答
 */
public class UploadImage {
	private static final String BOUNDARY = "----UploadImageBoundary7d4a6d158c9";
	private static final String CRLF = "\r\n";

	public String post(String url, Set<Map.Entry<Object, Object>> params) throws IOException {
		return post(url, params, new Image[0]);
	}

	public String post(String url, Set<Map.Entry<Object, Object>> params, Image[] files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		try {
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<Object, Object> param : params) {
				write(out, "--" + BOUNDARY + CRLF);
				write(out, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF + CRLF);
				write(out, String.valueOf(param.getValue()) + CRLF);
			}
			for (Image file : files) {
				write(out, "--" + BOUNDARY + CRLF);
				write(out, "Content-Disposition: form-data; name=\"" + file.getFormName() + "\"; filename=\""
						+ new File(file.getFileName()).getName() + "\"" + CRLF);
				write(out, "Content-Type: " + file.getContentType() + CRLF + CRLF);
				out.write(file.getData());
				write(out, CRLF);
			}
			write(out, "--" + BOUNDARY + "--" + CRLF);
			out.close();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
}
