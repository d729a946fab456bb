/*
 * Measures UDP round-trip latency with a 16-byte echo packet. run sends expectedCount + 2
 * requests, and the first two are warmup probes that are neither counted nor recorded. Each probe
 * waits at most stepTimeout ms for the reply that matches it, and each later probe's RTT goes into
 * rtts in nanoseconds. setExpectedCount must be called first to size rtts. getSampleCount then
 * sorts the nonzero RTTs into sortedRtts, and measureLatency indexes into that array. After the
 * loop, computeStats runs, and a Result with the average is queued when resultQueue is set.
 */
package pl.rendator.rfcore.check;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class UdpPingCheck extends LatencyTest {

	/**
	 * Indexed by counted non-warmup send. A failed receive stores 0.
	 */
	private long[] rtts = null;
	/**
	 * Only the first getSampleCount() entries are valid samples, in ascending order.
	 */
	private long[] sortedRtts = null;
	private BlockingQueue<Result> resultQueue = null;

	@Override
	public boolean isReady() {
		// rtts is allocated only in setExpectedCount, so the check fails until that has been called.
		if (rtts == null) {
			return false;
		}
		return super.isReady();
	}

	@Override
	protected void performTransfer(int size) {

	}

	@Override
	protected long measureLatency(int size) {
		// size is used as an index into the sorted samples, so getSampleCount must have run and
		// size must be below its return value.
		return sortedRtts[size];
	}

	@Override
	public void setExpectedCount(int count) {
		super.setExpectedCount(count);
		rtts = new long[expectedCount];
	}

	@Override
	protected int getSampleCount() {
		int warmuplessRttsLength = 0;

		// For rtts {5, 0, 3}, sortedRtts becomes {3, 5, 0} and the method returns 2.
		sortedRtts = new long[rtts.length];
		for (int i = 0; i < rtts.length; ++i) {
			if (rtts[i] > 0) {
				sortedRtts[warmuplessRttsLength++] = rtts[i];
			}
		}
		Arrays.sort(sortedRtts, 0, warmuplessRttsLength);
		return warmuplessRttsLength;
	}

	@Override
	public void run() {

		markRunning();

		sentCount = 0;
		receivedCount = 0;
		int sequenceNumber;
		boolean warmup;
		long sendTime, recvTime;

		DatagramSocket socket;
		InetAddress address;

		try {
			socket = new DatagramSocket();
			// This is the first timeout only, since each receive below resets it to the remaining
			// budget.
			socket.setSoTimeout(stepTimeout);
		} catch (SocketException e) {
			failWith("Couldn't get socket", e);
			fail();
			return;
		}

		try {
			address = InetAddress.getByName(host);
			resolvedAddress = address.getHostAddress();
		} catch (UnknownHostException e) {
			failWith("Unknown host", e);
			socket.close();
			fail();
			return;
		}

		// The loop stops early once isTimedOut reports that the whole run has expired.
		for (sequenceNumber = 0, warmup = true;
			 sequenceNumber < expectedCount + 2 &&	!isTimedOut();
			 ++sequenceNumber)
		{
			Packet request;

			// Check if we have completed warmup phase
			if (warmup && sequenceNumber >= 2) {
				warmup = false;
			}

			request = new Packet(sequenceNumber, Packet.TYPE_ECHOREQUEST);
			byte[] data = request.getData();
			// The same data array is later timestamped and is also the buffer that the reply is
			// received into, so the reply overwrites the request bytes in place.
			DatagramPacket out = new DatagramPacket(data, data.length, address, port);
			sendTime = System.nanoTime();
			request.setTimestamp(sendTime);
			try {
				socket.send(out);
				if (!warmup) {
					sentCount += 1;
				}
			} catch (IOException e) {
				failWith("Receive failed", e);
				continue;
			}

			// a failed exchange is recorded as zero and left out of the statistics
			recvTime = sendTime;
			try {
				Packet reply;
				long timeToRun, now;

				do {
					now = System.nanoTime();
					// Remaining budget in milliseconds for this probe. With stepTimeout 1000 and 250 ms
					// already spent, the next receive waits at most 750 ms.
					timeToRun = (long) stepTimeout - (now - sendTime) / 1000000;
					// Packets that are discarded can use up the budget, which ends the probe here.
					if (timeToRun <= 0) {
						throw new DeadlineExceededException();
					}
					socket.setSoTimeout((int) timeToRun);
					socket.receive(out);
					reply = new Packet(data);
				} while (reply.type != Packet.TYPE_ECHOREPLY || reply.seq != sequenceNumber);
				recvTime = System.nanoTime();
				if (!warmup) {
					receivedCount++;
				}
			} catch (SocketTimeoutException e) {
				failWith("Socket timeout", e);
				Log.w(getClass().getName(), e.toString());
				continue;
			} catch (IOException e) {
				failWith("Recievie error", e);
				Log.w(getClass().getName(), e.toString());
				continue;
			} catch (DeadlineExceededException e) {
				failWith("Receive timeout", e);
				Log.w(getClass().getName(), e.toString());
				continue;
			} finally {
				// finally also runs on the continue paths of the catches above, where recvTime
				// still equals sendTime, so the stored RTT is 0.
				long rtt = recvTime - sendTime;

				if (!warmup) {
					// sentCount counts successful non-warmup sends, so sentCount - 1 is this
					// probe's slot.
					this.rtts[sentCount - 1] = rtt;
				}
			}

			// Receives the measured RTT, which is 0 after a failed receive.
			sleepUntil(recvTime - sendTime);
		}

		socket.close();
		computeStats();

		if (resultQueue != null) {
			// Result divides the average by 1000 to set timeMs.
			final Result result = new Result(host, (long) averageValue);

			try {
				resultQueue.put(result);
			} catch (InterruptedException e) {
				failWith("Results interrupted", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wire layout is 16 big-endian bytes: seq at 0-3, seconds at 4-7, microseconds at 8-11, type
	 * at 12-15. The parsing constructor reads them back in the same order through ByteBuffer's
	 * default big-endian order.
	 */
	static private class Packet {
		static final int TYPE_ECHOREQUEST = 0x9000;
		static final int TYPE_ECHOREPLY = 0x6000;

		int seq,  type;
		int sec, usec;
		byte[] data;

		Packet(int seq, int type) {
			this.seq = seq;
			this.type = type;
			data = new byte[16];
			data[0] = (byte) (seq >>> 24);
			data[1] = (byte) (seq >>> 16);
			data[2] = (byte) (seq >>>  8);
			data[3] = (byte) (seq >>>  0);
			data[12] = (byte) (type >>> 24);
			data[13] = (byte) (type >>> 16);
			data[14] = (byte) (type >>>  8);
			data[15] = (byte) (type >>>  0);
		}

		Packet(byte[] data) {
			this.data = data;
			ByteBuffer b = ByteBuffer.wrap(data);
			seq = b.getInt();
			sec = b.getInt();
			usec = b.getInt();
			type = b.getInt();
		}

		void setTimestamp(long ns) {
			// For ns = 2500123456, sec is 2 and usec is 2500123 % 1000000 = 500123.
			int sec  = (int) (ns / 1000000000);
			int usec = (int) (ns / 1000 % 1000000);
			data[4] = (byte) (sec  >>> 24);
			data[5] = (byte) (sec  >>> 16);
			data[6] = (byte) (sec  >>>  8);
			data[7] = (byte) (sec  >>>  0);
			data[8] = (byte) (usec >>> 24);
			data[9] = (byte) (usec >>> 16);
			data[10] = (byte) (usec >>>  8);
			data[11] = (byte) (usec >>>  0);
		}

		byte[] getData() {
			return data;
		}
	}

	@SuppressWarnings("serial")
	private static class DeadlineExceededException extends Exception {
	}

	public class Result {
		public String label;
		public long timeMs;

		public Result(String label, long time) {
			this.label = label;
			this.timeMs = time / 1000;
		}
	}
}
