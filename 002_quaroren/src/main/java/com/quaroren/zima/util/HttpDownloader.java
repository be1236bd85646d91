/*
 * Fetches data over plain HTTP GET and reports the outcome as an int code instead of throwing. One
 * path reads an update blob whose status, length and checksum come in custom response headers, and
 * stores it in the given info object. The other path streams a remote file into a directory on
 * disk. Both use 5-second connect and read timeouts and close their streams and connection in
 * finally blocks.
 */
package com.quaroren.zima.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

	/**
	 * Returns 0 on success, 21 for a non-200 response, 9 when the zimaret header isn't "0", 11 on
	 * a length mismatch and 2 on any exception. The status and checksum headers are stored in info
	 * before the status check.
	 */
	public static int fetchUpdateData(String url, ApkUpdateInfo info) {
		InputStream is = null;
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");

			int ret = conn.getResponseCode();

			if (ret == 200) {
				String zimaret  = conn.getHeaderField("zimaret");
				String zimalen  = conn.getHeaderField("zimalength");
				String zimasign = conn.getHeaderField("zimasum");

				info.zimaRet = zimaret;
				info.checksum = zimasign;

				// A missing zimaret header is null, which doesn't equal "0", so it yields 9.
				if (StringUtils.equalsNullSafe("0", zimaret)) {
					ByteArrayOutputStream data = new ByteArrayOutputStream();

					is = conn.getInputStream();
					int count = 0;
					byte buffer[] = new byte[1024];
					while ((count = is.read(buffer)) != -1) {
						data.write(buffer, 0, count);
					}

					is.close();
					data.close();

					byte[] updateData = data.toByteArray();
					if (updateData != null) {
						// The byte count is compared as a decimal string with the zimalength
						// header. For example, 2048 bytes match only "2048", and a missing header
						// gives 11. Data is stored in info only when they match.
						if (!StringUtils.equalsNullSafe(updateData.length + "",
								zimalen)) {
							return 11;
						} else {
							info.data = updateData;
							return 0;
						}
					} else {
						return 10;
					}
				} else {
					return 9;
				}
			} else {
				return 21;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				// A return inside finally replaces the try block's result, so a failure while
				// closing yields 3 even after a success.
				return 3;
			}
		}
	}

	/**
	 * Returns 1 if the directory can't be created, 2 for a bad file name or any I/O error, 21 if
	 * connecting fails, 3 if cleanup throws and 0 on success.
	 */
	public static int downloadFile(String domain, String path, String saveDir,
			String filename) {
		InputStream is = null;
		FileOutputStream fo = null;
		HttpURLConnection conn = null;

		try {
			File dir = new File(saveDir);
			if (!dir.exists() && !dir.isDirectory()) {
				// mkdir creates only the last path level, so the parent of saveDir must already
				// exist.
				if (!dir.mkdir()) {
					return 1;
				}
			}

			// Rejecting separators and dot names keeps the written file directly inside saveDir.
			if (!isPlainFileName(filename)) {
				return 2;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(domain);
			sb.append(path);

			conn = (HttpURLConnection) (new URL(sb.toString()))
					.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// no request body: doOutput would turn this GET into a POST on Android
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			try {
				conn.connect();
			} catch (Exception e) {
				// a failed connect is reported apart from other errors
				return 21;
			}

			// The path is a plain concatenation, so saveDir must end with a separator. For
			// example, "/sdcard/app/" + "a.apk" works, while "/sdcard/app" would write
			// "/sdcard/appa.apk".
			File file = new File(saveDir + filename);
			file.createNewFile();
			
			fo = new FileOutputStream(file);
			int count = 0;
			byte buffer[] = new byte[1024];

			is = conn.getInputStream();
			while ((count = is.read(buffer)) != -1) {
				fo.write(buffer, 0, count);
			}

			fo.flush();
			is.close();
			fo.close();

		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				return 3;
			}
		}

		return 0;
	}

	/**
	 * True only for a non-empty name other than "." or ".." that contains no slash, backslash or
	 * NUL character.
	 */
	private static boolean isPlainFileName(String filename) {
		return filename != null && filename.length() > 0
				&& !filename.equals(".") && !filename.equals("..")
				&& filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
				&& filename.indexOf('\0') < 0;
	}
}
