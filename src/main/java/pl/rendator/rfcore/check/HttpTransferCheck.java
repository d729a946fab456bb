/*
 * Runs HTTP transfer probes over the streams the parent class supplies. readStream sends a GET for
 * the host and path, and writeStream sends only a POST header that announces the upload size and
 * asks for 100-continue. Both then read just the status line of the reply through readHttpStatus.
 * The download succeeds only on 200 and the upload only on 100, and any other status is logged.
 */
package pl.rendator.rfcore.check;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import pl.rendator.SdkLog;

public class HttpTransferCheck extends SocketTransferTest {

	public static final String TAG = HttpTransferCheck.class.getSimpleName();

	/**
	 * Reads one line character by character until a newline or the end of the stream, and takes
	 * the text between the first and second space as the status. For example, "HTTP/1.1 200
	 * OK\r\n" yields "200", which gives 200. If no space was seen it returns 0, and any caught
	 * error also returns 0.
	 */
	private int readHttpStatus(InputStream in)
	{
		int status = 0;
		boolean parsed = false;
		// This default message is kept only for a NumberFormatException, since the other catches
		// replace it.
		String errorMessage = "Error in converting the http code";
		Exception error;

		StringBuilder codeCum = new StringBuilder();
		StringBuilder codeStr = new StringBuilder();
		try
		{

			InputStreamReader read = new InputStreamReader(in, "UTF-8");

			BufferedReader bufferedReader = new BufferedReader(read);

			// the status line has the form: HTTP/1.x status statustext

			char currentChar = 0;
			boolean inCode = false;
			for (;;)
			{
				int oneint = bufferedReader.read();
				if (oneint < 0)
				{
					break;
				}

				if (oneint == '\n')
				{
					break;
				}

				currentChar = (char) oneint;

				codeCum.append(currentChar);

				if (!inCode)
				{
					if (currentChar == ' ')
					{
						inCode = true;

						continue;
					}
				}

				if (inCode)
				{
					if (currentChar == ' ')
					{
						break;
					}

					codeStr.append(currentChar);
				}
			}

			parsed = inCode; // set after the first space, the next token is the status code

			if (parsed)
			{
				String code = codeStr.toString();
				// A token that is not a number throws NumberFormatException, which is caught
				// below, and status stays 0.
				status = Integer.parseInt(code);
			}
			return status;
		}
		catch (UnsupportedEncodingException e)
		{
			error = e;
			errorMessage = "UnsupportedEncodingException while reading http header";
		}
		catch (IOException e)
		{
			error = e;
			errorMessage = "IOexception while reading http header";
		}
		catch (NumberFormatException e)
		{
			error = e;
		}

		// Every catch ends here with status still 0, because the assignment above never completed.
		logError(errorMessage, error);
		SdkLog.logDebug(TAG, "Error reading repsonse", error);
		return status;
	}

	private String buildPostRequest(String host, int uploadBytes)
	{
		StringBuilder headerbuf = new StringBuilder();

		// header of a POST that starts sending the upload stream

		headerbuf.append("POST / HTTP/1.1\r\n");
		// Both %s placeholders are filled by String.format at the end, host first and then
		// uploadBytes. No body is written here.
		headerbuf.append("Host: %s\r\n");
		headerbuf.append("Accept: */*\r\n");
		headerbuf.append("Accept-Charset: utf-8\r\n");
		headerbuf.append("Accept-Encoding: identity\r\n");
		headerbuf.append("Content-Length: %s\r\n");
		headerbuf.append("Content-Type: application/x-www-form-urlencoded\r\n");
		// Asks the server for an interim 100 reply before any body, which is the status
		// writeStream waits for.
		headerbuf.append("Expect: 100-continue\r\n");
		// The empty line ends the header block.
		headerbuf.append("\r\n");

		String headerTmpl = headerbuf.toString();
		return String.format(headerTmpl, host, uploadBytes);
	}

	/**
	 * getMessage becomes the request target on the request line, and host fills the Host header,
	 * so the format arguments are ordered path first.
	 */
	private String buildGetRequest(String host, String getMessage) {
		return String.format(
				"GET %s HTTP/1.1\r\n" +
						"Host: %s\r\n" +
						"ACCEPT: */*\r\n\r\n"
				, getMessage, host);
	}

	@Override
	protected boolean readStream(InputStream in, OutputStream out)
	{
		// Autoflush is off, so the explicit flush is what sends the request before the blocking
		// status read. The writer is not closed, because closing a PrintWriter closes out as well.
		PrintWriter writer = new PrintWriter(out, false);
		writer.print(buildGetRequest(getHost(), getPath()));
		writer.flush();
		int status = readHttpStatus(in);
		// Only 200 counts. A 0 from a failed read is logged like any other status.
		if (status == 200) {
			return true;
		}

		logMessage("Http response received: " + status);
		SdkLog.logError(TAG, "Download test failed because of response: " + status);
		return false;
	}

	@Override
	protected boolean writeStream(InputStream in, OutputStream out)
	{
		PrintWriter writer = new PrintWriter(out, false);
		writer.print(buildPostRequest(getHost(), getUploadLimit()));
		writer.flush();
		int status = readHttpStatus(in);

		// A server that skips the interim reply and sends a final status at once, such as 200, is
		// treated as a failure.
		if (status == 100) {
			return true;
		}
		logMessage("Http response received: " + status);
		SdkLog.logError(TAG, "Upload test failed because of response: " + status);
		return false;
	}

}
