package cn.zensaro.network.nativehttp.a;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Base class for File download HttpRequest Task
 *
 */
public abstract class b extends c {

	private static final String z;

	// Decodes the obfuscated cancel message
	static {
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 117;
				break;
			case 1:
				key = 28;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 21;
				break;
			default:
				key = 105;
				break;
			}
			chars[pos] = (char) (key ^ chars[pos]);
		}
		z = new String(chars).intern();
	}

	/**
	 * Write file.
	 */
	protected final File e_3;
	/**
	 * Whether to append to the existing file
	 */
	protected final boolean f;
	/**
	 * Cancellation
	 */
	protected cn.zensaro.a.d.c g_3;

	/**
	 * Constructs a <code>b</code> that overwrites the file, used to download
	 * files.
	 * 
	 * @param file
	 *            Write file
	 */
	public b(File file) {
		this(file, null, (byte) 0);
	}

	/**
	 * Constructs a <code>b</code>, used to download files.
	 * 
	 * @param file
	 *            Write file
	 * @param cancellation
	 *            Cancellation check, may be null
	 */
	public b(File file, cn.zensaro.a.d.c cancellation) {
		this(file, cancellation, (byte) 0);
	}

	private b(File file, cn.zensaro.a.d.c cancellation, byte flag) {
		this.e_3 = file;
		this.f = false;
		// Without a cancellation the file download can not be cancelled
		this.g_3 = cancellation != null ? cancellation : new cn.zensaro.a.d.c() {

			@Override
			public final boolean isCancelled() {
				return false;
			}
		};
	}

	@Override
	public final void a() {
		a(e_3);

	}

	/**
	 * Processing after successful download
	 * 
	 * @param file
	 *            Download file
	 */
	public abstract void a(File file);

	@Override
	public final void a(int statusCode) {
		a(statusCode, e_3);
	}

	/**
	 * File download failed to handle
	 * 
	 * @param statusCode
	 *            2XX、3XX、4XX、5XX ……see {@link HttpURLConnection}
	 * @param file
	 *            Download file
	 */
	public abstract void a(int statusCode, File file);

	/**
	 * Processing after the download was cancelled
	 * 
	 * @param file
	 *            Download file
	 */
	public void b(File file) {
	}

	@Override
	public final void b() {
		b(e_3);
	}

	@Override
	final byte[] a(HttpURLConnection connection) throws IOException, a {
		if (connection != null) {
			InputStream inStream = new BufferedInputStream(connection.getInputStream());
			long responseCount = c(connection);
			FileOutputStream outStream;
			try {
				outStream = new FileOutputStream(e_3, f);
			} catch (IOException ex) {
				inStream.close();
				throw ex;
			}
			int currentCount = 0;
			try {
				int readCount = 0;
				byte[] buffer = new byte[4096];
				while ((readCount = inStream.read(buffer)) != -1) {
					if (g_3.isCancelled()) {
						throw new a(z);
					}
					currentCount += readCount;
					outStream.write(buffer, 0, readCount);

					// Calculate progress
					b(currentCount, responseCount);
				}
			} finally {
				// 确保正常关闭连接
				try {
					outStream.flush();
				} finally {
					outStream.close();
					inStream.close();
				}
			}
		}
		// 数据通过文件流返回
		return null;
	}

}
