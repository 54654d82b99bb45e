package cn.zensaro.network.nativehttp.a;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import cn.zensaro.a.d.Cancellable;

/**
 * Base class for File download HttpRequest Task
 *
 */
public abstract class FileHttpResponseHandler extends HttpResponseHandler {

	/**
	 * Message of the RequestCancelledException thrown when a download is cancelled.
	 */
	private static final String cancelMessage;

	// Decodes the obfuscated cancel message
	static {
		char[] chars = "".toCharArray();
		// Each char is XORed with one of five keys, chosen by its position modulo 5.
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
		cancelMessage = new String(chars).intern();
	}

	/**
	 * Write file.
	 */
	protected final File file;
	/**
	 * Whether to append to the existing file
	 */
	protected final boolean append;
	/**
	 * Cancellation
	 */
	protected Cancellable cancellation;

	/**
	 * Constructs a <code>FileHttpResponseHandler</code> that overwrites the file, used to download
	 * files.
	 * 
	 * @param file
	 *            Write file
	 */
	public FileHttpResponseHandler(File file) {
		this(file, null, (byte) 0);
	}

	/**
	 * Constructs a <code>FileHttpResponseHandler</code>, used to download files.
	 * 
	 * @param file
	 *            Write file
	 * @param cancellation
	 *            Cancellation check, may be null
	 */
	public FileHttpResponseHandler(File file, Cancellable cancellation) {
		this(file, cancellation, (byte) 0);
	}

	/**
	 * The byte only tells this constructor apart from the public two-argument one; its value is
	 * never read.
	 */
	private FileHttpResponseHandler(File file, Cancellable cancellation, byte flag) {
		this.file = file;
		// Always false, so every download overwrites the file.
		this.append = false;
		// Without a cancellation the file download can not be cancelled
		this.cancellation = cancellation != null ? cancellation : new Cancellable() {

			@Override
			public final boolean isCancelled() {
				return false;
			}
		};
	}

	@Override
	public final void onSuccess() {
		onSuccess(file);

	}

	/**
	 * Processing after successful download
	 * 
	 * @param file
	 *            Download file
	 */
	public abstract void onSuccess(File file);

	@Override
	public final void onFailure(int statusCode) {
		onFailure(statusCode, file);
	}

	/**
	 * File download failed to handle
	 * 
	 * @param statusCode
	 *            2XX、3XX、4XX、5XX ……see {@link HttpURLConnection}
	 * @param file
	 *            Download file
	 */
	public abstract void onFailure(int statusCode, File file);

	/**
	 * Processing after the download was cancelled
	 * 
	 * @param file
	 *            Download file
	 */
	public void onCancel(File file) {
	}

	@Override
	public final void onCancel() {
		onCancel(file);
	}

	@Override
	final byte[] getResponseData(HttpURLConnection connection) throws IOException, RequestCancelledException {
		// With a null connection no file is opened or created.
		if (connection != null) {
			InputStream inStream = new BufferedInputStream(connection.getInputStream());
			// -1 when the length is unknown. It reaches onProgress unchanged, whereas the base
			// class turns it into 1.
			long responseCount = getContentLength(connection);
			FileOutputStream outStream;
			try {
				// If the file cannot be opened, the input stream is closed here, because the
				// try/finally below is not yet in force.
				outStream = new FileOutputStream(file, append);
			} catch (IOException ex) {
				inStream.close();
				throw ex;
			}
			// An int, so a body over Integer.MAX_VALUE bytes makes the reported progress wrap
			// negative.
			int currentCount = 0;
			try {
				int readCount = 0;
				byte[] buffer = new byte[4096];
				while ((readCount = inStream.read(buffer)) != -1) {
					// Checked after each read and before writing. The chunk just read is dropped,
					// and the partial file stays on disk.
					if (cancellation.isCancelled()) {
						throw new RequestCancelledException(cancelMessage);
					}
					currentCount += readCount;
					outStream.write(buffer, 0, readCount);

					// Calculate progress
					sendProgressMessage(currentCount, responseCount);
				}
			} finally {
				// 确保正常关闭连接
				try {
					// The flush has its own finally, so both streams are closed even when it
					// throws.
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
