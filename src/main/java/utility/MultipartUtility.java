package utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Posts a multipart/form-data form over HttpURLConnection. Fields and files are collected first
 * and sent by sendForm, which knows the full length and can stream files without buffering them.
 */
public class MultipartUtility {

	private static final String CRLF = "\r\n";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final HttpURLConnection connection;
	private final String boundary;
	private final ArrayList<byte[]> partHeaders = new ArrayList<byte[]>();
	// The body of each part: a byte[] for a field, a File for a file
	private final ArrayList<Object> partBodies = new ArrayList<Object>();

	public MultipartUtility(String requestURL) throws IOException {
		boundary = "----ArghonFormBoundary" + Long.toHexString(System.currentTimeMillis())
				+ Long.toHexString(Double.doubleToLongBits(Math.random()));
		connection = (HttpURLConnection) new URL(requestURL).openConnection();
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("User-Agent", "");
		connection.setRequestProperty("Accept", "text/xml");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	public void addFormField(String name, String value) {
		String header = "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + quote(name) + "\"" + CRLF
				+ CRLF;
		partHeaders.add(header.getBytes(UTF8));
		partBodies.add(((value == null) ? "" : value).getBytes(UTF8));
	}

	/**
	 * Adds a file, sent under its own file name. The file is read only by sendForm. An empty path
	 * (no file chosen, as a location mapped without a picture) adds nothing.
	 */
	public void addFilePart(String fieldName, File file) throws IOException {
		if (file != null && file.getPath().isEmpty())
			return;
		if (file == null || !file.isFile())
			throw new IOException("Cannot read file " + file);
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		if (contentType == null)
			contentType = "application/octet-stream";
		String header = "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + quote(fieldName) + "\"; filename=\"" + quote(file.getName()) + "\"" + CRLF
				+ "Content-Type: " + contentType + CRLF
				+ CRLF;
		partHeaders.add(header.getBytes(UTF8));
		partBodies.add(file);
	}

	/**
	 * Sends the form and returns the reply with its lines joined together, as
	 * Request.MakeRequestToArhon does. Throws IOException on a network failure or an HTTP error
	 * status.
	 */
	public String sendForm() throws IOException {
		byte[] closing = ("--" + boundary + "--" + CRLF).getBytes(UTF8);
		byte[] lineEnd = CRLF.getBytes(UTF8);

		long length = closing.length;
		for (int i = 0; i < partHeaders.size(); i++) {
			Object body = partBodies.get(i);
			length += partHeaders.get(i).length + lineEnd.length
					+ ((body instanceof File) ? ((File) body).length() : ((byte[]) body).length);
		}
		connection.setFixedLengthStreamingMode(length);

		StringBuilder reply = new StringBuilder();
		try {
			OutputStream out = connection.getOutputStream();
			try {
				for (int i = 0; i < partHeaders.size(); i++) {
					out.write(partHeaders.get(i));
					Object body = partBodies.get(i);
					if (body instanceof File)
						copyFile((File) body, out);
					else
						out.write((byte[]) body);
					out.write(lineEnd);
				}
				out.write(closing);
				out.flush();
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			if (status >= 400)
				throw new IOException("Server returned HTTP " + status);

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF8));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					reply.append(line);
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
		return reply.toString();
	}

	private static void copyFile(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
	}

	// Quotes cannot appear inside a quoted header value
	private static String quote(String s) {
		return (s == null) ? "" : s.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}
}
