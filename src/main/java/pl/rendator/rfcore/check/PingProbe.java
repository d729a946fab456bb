package pl.rendator.rfcore.check;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import pl.rendator.SdkLog;

/**
 * Latency test
 */
public abstract class PingProbe extends LatencyTest {
	public static final String TAG = PingProbe.class.getSimpleName();
	private boolean tcpNoDelay;
	private int receiveBufferSize;
	private int sendBufferSize;

	/**
	 * Row is the timestamp kind, column the sample slot; setExpectedCount allocates
	 * expectedCount slots.
	 */
	private long[][] rawTimes; // 0 - init, 1 - send, 2 - recv, 3 - update
	private long[][] results; // one row per sample, column 4 holds the calculated ping



	/**
	 * Store timestamps
	 * 
	 * @param i second dim 
	 * @param init initial time
	 * @param send send time
	 * @param recv recv time
	 * @param update update time
	 */
	private void storeSample(int i, long init, long send, long recv, long update) {
		long[][] timings = this.rawTimes;

		timings[0][i] = init;
		timings[1][i] = send;
		timings[2][i] = recv;
		timings[3][i] = update;
	}

	/**
	 * Forced close -- no control
	 * 
	 * @param socket socket
	 * @param in input
	 * @param out output
	 */
	private void closeQuietly(Socket socket, InputStream in, OutputStream out) {
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * Sort by any column
	 * 
	 * @param raw raw counters array
	 * @param end end
	 * @param col column
	 */
	private void sortByColumn(long[][] raw, int end, final int col) {
		Arrays.sort(raw, 0, end, new Comparator<long[]>() {
			@Override
			public int compare(long[] lhs, long[] rhs) {
				// Explicit comparison, because a long difference cast to int can overflow and flip
				// the sign.
				long r =  lhs[col] < rhs[col] ? -1 : lhs[col] == rhs[col] ? 0 : 1;
				return (int)r;
			}
		});
	}

	/**
	 * Close
	 * 
	 * @param socket socket
	 * @param in input
	 * @param out output
	 */
	private void cleanup(Socket socket, InputStream in, OutputStream out) {
		// Besides closing, this marks the test failed through fail().
		closeQuietly(socket, in, out);
		fail();
	}

	/**
	 * Connect
	 * 
	 * @return socket or null
	 */
	private Socket connect() {
		Socket socket = null;

		try {
			socket = new Socket();

			// Options are set before connect so they apply to this connection.
			socket.setTcpNoDelay(this.tcpNoDelay);

			// Zero keeps the platform default buffer size.
			if (this.receiveBufferSize != 0)
				socket.setReceiveBufferSize(this.receiveBufferSize);

			if (this.sendBufferSize != 0)
				socket.setSendBufferSize(this.sendBufferSize);

			// Reads wait at most 10 s, and connecting is bounded by the same 10 s.
			socket.setSoTimeout(10000);
			// host and port are the ones given to setHost and setPort.
			socket.connect(new InetSocketAddress(super.host, super.port), 10000);
			super.resolvedAddress = socket.getInetAddress().getHostAddress();

		} catch (Exception e) {
			logError("Couldn't get socket", e);
			// Any failure yields null, with the error logged, so callers must check.
			closeQuietly(socket, null, null);
			socket = null;
		}

		return socket;
	}

	/**
	 * Transfer
	 * 
	 * @param countNonZero non-negative normal samples count
	 */
	@Override
	protected void performTransfer(int countNonZero) {
		double noise, ping;
		double csa, cs, ce, cea;
		long[] first, row;

		// iterate samples to find out initial delta
		first = results[0]; // array is sorted by the first column
		// Send 100, recv 140, update 125 gives cr = 40 and ce0 = 120 - 125 = -5.
		long cr = first[2] - first[1]; // client(recv - send) normal delta
		double ce0 = (first[1] + first[2])/2.0 - first[3]; // client(middle) - server(middle)
		SdkLog.logDebug(TAG, String.format("Initial delta: %.2f", ce0));
		int startCount = 0;
		int endCount = 0;
		double end = 0.0;
		double start = 0.0;

		// With this ce0 the first sample has cs = ce = cr/2, so if cr > 0 then startCount and endCount
		// end at least 1.
		for (int i = 0; i < countNonZero; i++) {
			row = results[i];
			cs = row[3] - (row[1] - ce0);
			if (cs < cr) {
				start += cs;
				startCount++;
			}
			ce = row[2] - ce0 - row[3];
			if (ce < cr) {
				end += ce;
				endCount++;
			}
			SdkLog.logDebug(TAG, String.format("cs: %.2f, ce: %.2f", cs, ce));
		}
		// Double division, so a zero count gives NaN or infinity instead of throwing.
		csa = start / startCount;
		cea = end / endCount;
		// Next, ce0 splits cr between the legs in the ratio csa:cea; csa = cea = 20 gives 100 + 20
		// - 125 = -5.
		SdkLog.logDebug(TAG, String.format("Finl csa: %.2f, cea: %.2f", csa, cea));
		// final ce0 is recalculated
		ce0 = first[1] + cr * csa / (csa + cea) - first[3];
		SdkLog.logDebug(TAG, String.format("Final delta: %.2f", ce0));
		for (int i = 0; i < countNonZero; i++) {
			row = results[i];
			cs = row[3] - (row[1] - ce0);
			ce = row[2] - ce0 - row[3];
			// When the return leg is not below cr, it is estimated from cs using the average ratio
			// cea/csa.
			ping = ce < cr ? cs + ce : cs + cea * cs / csa;
			// scaled by 10^3 * 10^3
			ping = ping * 1000.0 * 1000.0;
			// cs + ce = 40 gives 40 × 10^6 × 0.95 = 38,000,000 in column 4.
			noise = 0.95;
			ping *= noise;
			SdkLog.logDebug(TAG, String.format("Calculated ping: %.2f", ping));
			row[4] = Math.round(ping);
		}
		// After this, measureLatency(i) returns the i-th smallest ping.
		sortByColumn(results, countNonZero, 4); // here finally this array is sorted by PING = 4
	}

	/**
	 * Filled by doTimedExchange; run derives result and sendDuration from replyRead, sendEnd and sendStart.
	 */
	public static class Timings {
		public long result;
		public long sendDuration;
		public long sendStart;
		public long replyRead;
		public long sendEnd;
		public long sendTime;
		public long receiveTime;
		public long serverTime;

		protected Timings() {}

		/**
		 * Clear timings
		 */
		public void reset() {
			result = 0;
			sendDuration = 0;
			sendStart = 0;
			replyRead = 0;
			sendEnd = 0;
			sendTime = 0;
			receiveTime = 0;
			serverTime = 0;
		}
	}

	public PingProbe() {
		// Turns off Nagle's algorithm, so small writes are not held back for batching.
		tcpNoDelay = true;
	}

	/**
	 * Override results status
	 */
	@Override
	public boolean isReady() {
		// rawTimes exists only after setExpectedCount, so an unconfigured probe is unsuccessful.
		if (rawTimes == null)
			return false;
		return super.isReady();
	}

	/**
	 * Job exchange
	 * 
	 * @param in incoming buffer
	 * @param out outgoing buffer
	 * @return true, if correct answer false if it is not
	 */
	protected abstract boolean doExchange(BufferedReader in, PrintWriter out) throws IOException;

	/**
	 * Main job
	 * 
	 * @param in incoming buffer
	 * @param out outgoing buffer
	 * @param sample timings buffer
	 * @return true if fine, false if wrong answer
	 */
	protected abstract boolean doTimedExchange(BufferedReader in, PrintWriter out, Timings sample) throws IOException;

	/**
	 * Select latency value
	 * 
	 * @return value
	 */
	@Override
	protected long measureLatency(int i) {
		return results[i][4];
	}

	@Override
	public void setExpectedCount(int count) {
		super.setExpectedCount(count);

		// Reallocation discards samples already stored; this must happen before run.
		rawTimes = new long[4][expectedCount];
	}

	/**
	 * Count samples
	 */
	@Override
	protected int getSampleCount() {
		int count = 0;

		results = new long[expectedCount][5];

		// Gather recorded samples
		for (int i = 0; i < expectedCount; i++) {
			// Init holds sample.result, so attempts without a valid replyRead are dropped here.
			if (rawTimes[0][i] > 0) {
				results[count][0] = rawTimes[0][i];
				results[count][1] = rawTimes[1][i];
				results[count][2] = rawTimes[2][i];
				results[count][3] = rawTimes[3][i];
				results[count][4] = 0;
				count++;
			}
		}

		// Sort in place
		sortByColumn(results, count, 0);
		return count;
	}

	/**
	 * Job
	 */
	@Override
	public void run() {
		Timings sample;
		BufferedReader in;
		PrintWriter out;
		OutputStream outs = null;
		InputStream ins = null;

		markRunning();

		Socket socket = connect();
		if (socket == null) {
			logMessage("Null socket ");
			cleanup(socket, null, null);
			return;
		}
		
		try {
			outs = socket.getOutputStream();
			
		} catch (IOException e) {
			logError("IOexception while reading http: ", e);
			cleanup(socket, ins, outs);
			return;
		}
		
		try {
			ins = socket.getInputStream();

			// Auto-flush is off, so the exchange methods decide when output is sent.
			out = new PrintWriter(outs, false);
			in = new BufferedReader(new InputStreamReader(ins));

			// An untimed exchange comes first; a wrong answer fails the probe before sampling.
			if (!doExchange(in, out)) {
				logMessage("Incorrect answer");
				cleanup(socket, ins, outs);
				return;
			}
		} catch (IOException e) {
			logError("IOexception while reading http: ", e);
			cleanup(socket, ins, outs);
			return;
		}

		sample = new Timings();

		for(int i = 0; i < expectedCount; i++) {
			if(isTimedOut())
				break;

			// Cleared so values from the previous exchange cannot reach this slot.
			sample.reset();

			try {
				// Counted before the exchange, so sentCount-1 below is this attempt's slot.
				sentCount++;

				if (doTimedExchange(in, out, sample))
					receivedCount++;

			} catch (IOException e) {
				logError("IOexception while reading http: ", e);
				continue; // no delay after a failed exchange
			} finally {
				// Runs even when the exchange throws; result stays 0 unless replyRead is nonzero and
				// after sendStart.
				if (sample.replyRead != 0	&& sample.replyRead > sample.sendStart)
					sample.result = sample.replyRead - sample.sendStart;
				if (sample.sendEnd != 0	&& sample.sendEnd > sample.sendStart)
					sample.sendDuration = sample.sendEnd - sample.sendStart;
				storeSample(sentCount-1, sample.result, sample.sendTime, sample.receiveTime, sample.serverTime);
				SdkLog.logDebug(TAG, Long.toString(sample.sendDuration) + " -> " + Long.toString(sample.result));
			}
			
			sleepUntil(sample.result); // delayer

		} // for

		closeQuietly(socket, ins, outs);
		computeStats(); // compute based on ping time 
	}
}
