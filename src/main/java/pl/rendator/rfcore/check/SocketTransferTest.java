/*
 * Measures TCP throughput with several threads sharing one object. execute sizes the 100 ms
 * segment array from timeLimit, starts threadCount threads on this object's run method and joins
 * them all before computeStatistics. Each thread opens its socket, runs the subclass exchange
 * through readStream or writeStream and meets the others in awaitThreads. It then loops through
 * shouldStop for warm-up and recordProgress for measurement; both are synchronized on this and
 * share the byte counters, markTime and bufferSize. A failure anywhere sets the shared failed
 * flag, which ends each thread's loop at its next check.
 */
package pl.rendator.rfcore.check;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import pl.rendator.SdkLog;

/**
 * Runs one transfer test over threadCount parallel sockets, all downloading or all uploading. Each
 * thread warms up until a shared time or byte goal is met, waits for the others, then records
 * bytes into 100 ms segments until the time or byte limit.
 */
public abstract class SocketTransferTest extends MessageCheck implements ProbeSettings {
    public static final String TAG = SocketTransferTest.class.getSimpleName();

    private static long nowMicros() {
        return System.nanoTime() / 1000L;
    }

    /**
     * When set, the buffer is refilled with random bytes before every upload round; otherwise
     * uploads send whatever the buffer already holds.
     */
    private boolean randomData = false;
    private String resolvedAddress = "";
    private int uploadLimit = 0;
    /**
     * Times here are microseconds from nowMicros; startTime is set by the first shouldStop call
     * from any thread and is the origin for warm-up time and getProgress.
     */
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private long warmupTime = 0L;
    /**
     * Warm-up bytes summed over all threads by shouldStop; transferredBytes holds the measured
     * bytes summed by recordProgress.
     */
    private int bytesTransferred = 0;
    private int warmupBytes = 0;
    /**
     * Threads that reached the warm-up goal; the thread that brings this count to threadCount
     * wakes the rest.
     */
    private int waitingThreads = 0;
    /**
     * Origin for segment indexes in recordProgress; set while threads wait at the end of warm-up,
     * or by the first measuring thread if it is still zero.
     */
    private long markTime = 0L;
    /**
     * Microseconds from markTime to the end of the latest recorded read or write, used for the
     * time limit, getSpeed and the last segment index.
     */
    private long transferTime = 0L;
    private int transferredBytes = 0;
    private int maxSpeed = 0;
    private int minSpeed = 0;
    private long timeLimit = 0L;
    private int byteLimit = 0;
    /**
     * Arrivals at awaitThreads, the barrier that comes before warm-up.
     */
    private int readyCount = 0;
    private boolean tcpNoDelay = false;
    private int receiveBufferActual = 0;
    private int sendBufferActual = 0;
    /**
     * Shared transfer chunk size that every thread reads at each round and recordProgress
     * rescales; threads keep a local buffer and reallocate it only when this value grows.
     */
    private int bufferSize = 0;
    private int socketBufferSize = 0;
    private int segmentCount;
    /**
     * Bytes per 100 ms segment counted from markTime, allocated in execute with one slot more than
     * timeLimit covers.
     */
    private int[] segmentBytes;
    private String status = "FAIL";
    private String host = "";
    private String path = "";
    private int threadCount;
    private Thread[] threads;
    private int port = 0;
    private int percentTier1;
    private int percentTier2;
    private int percentTier3;
    private int percentTier4;
    private int percentTier5;
    private int percentTier6;
    private boolean download = true;
    /**
     * Read by every thread outside the lock; once set, each thread leaves at its next check and
     * hasSucceeded reports false.
     */
    private AtomicBoolean failed = new AtomicBoolean(false);

    private void computeStatistics() {
        int lastInterval;
        lastInterval = this.segmentIndex(this.transferTime);
        lastInterval = this.clampIndex(lastInterval);
        int suitability0Count = 0;
        int suitability1Count = 0;
        int suitability2Count = 0;
        int suitability3Count = 0;
        int suitability4Count = 0;
        int suitability5Count = 0;
        int totalIntervals = 0;
        int maxOfAverages = 0;
        int minOfAverages = 0;
        // Segments are grouped ten at a time, so each group spans one second and its byte sum is a
        // bytes-per-second figure; with lastInterval 24 the groups are 0-9, 10-19 and 20-24,
        // giving totalIntervals 3.
        for (int intervalIndex = 0; intervalIndex <= lastInterval; ) {
            totalIntervals++;
            int sumBytesInChunk = 0;
            int chunkCount;
            // sums up to 10 segments; only the inner loop advances intervalIndex
            for (chunkCount = 0; chunkCount < 10 && intervalIndex <= lastInterval; ++chunkCount) {
                sumBytesInChunk += this.segmentBytes[intervalIndex++];
            }
            // A shorter final group is scaled up to a full second: 5 segments holding 200,000
            // bytes give 200,000 * 2.0 = 400,000.
            double multiplier = 10.0 / (double)chunkCount;
            double chunkAverage = (double)sumBytesInChunk;
            int qualityScoreBPS = (int)(chunkAverage * multiplier);
            // Tiers nest: a group at 300,000 exceeds 125, 125,000, 187,500 and 250,000, so it
            // raises the first four counters but not the last two.
            if (qualityScoreBPS > 125) {
                suitability0Count++;
                if (qualityScoreBPS > 125000) {
                    suitability1Count++;
                    if (qualityScoreBPS > 187500) {
                        suitability2Count++;
                        if (qualityScoreBPS > 250000) {
                            suitability3Count++;
                            if (qualityScoreBPS > 750000) {
                                suitability4Count++;
                                if (qualityScoreBPS > 2250000) {
                                    suitability5Count++;
                                }
                            }
                        }
                    }
                }
            }
            // The first group sets both extremes even if it is short; after it, only full
            // ten-segment groups can change them.
            if (totalIntervals == 1) {
                maxOfAverages = qualityScoreBPS;
                minOfAverages = maxOfAverages;
                continue;
            }
            if (chunkCount != 10) continue;
            if (qualityScoreBPS > maxOfAverages) {
                maxOfAverages = qualityScoreBPS;
            }
            if (qualityScoreBPS >= minOfAverages) continue;
            minOfAverages = qualityScoreBPS;
        }
        double totalCount = totalIntervals;
        // Each tier is a rounded share of all groups, so 2 of 3 gives 67.
        this.percentTier1 = (int)Math.round(100.0 * (double)suitability0Count / totalCount);
        this.percentTier2 = (int)Math.round(100.0 * (double)suitability1Count / totalCount);
        this.percentTier3 = (int)Math.round(100.0 * (double)suitability2Count / totalCount);
        this.percentTier4 = (int)Math.round(100.0 * (double)suitability3Count / totalCount);
        this.percentTier5 = (int)Math.round(100.0 * (double)suitability4Count / totalCount);
        this.percentTier6 = (int)Math.round(100.0 * (double)suitability5Count / totalCount);
        // With an interval of 1,000,000 microseconds the factor is 1, so the group byte sums are
        // stored unchanged.
        this.maxSpeed = this.bytesPerSecond(1000000L, maxOfAverages);
        this.minSpeed = this.bytesPerSecond(1000000L, minOfAverages);
    }

    // segments are 100 ms long
    private int segmentIndex(long microseconds) {
        // Integer division, so 250,000 microseconds falls in segment 2.
        return (int)(microseconds / 100000L);
    }

    private int bytesPerSecond(long microsecondInterval, int totalBytes) {
        if (microsecondInterval == 0L) {
            return 0;
        }
        double microSecondsPerSecond = 1000000.0;
        // Bytes times one second over the interval: 5,000,000 bytes in 2,000,000 microseconds
        // gives 2,500,000, and the cast to int truncates.
        return (int)((double)totalBytes * (microSecondsPerSecond /= (double)microsecondInterval));
    }

    private Socket openSocket(boolean doDownload) {
        Socket socket = null;
        try {
            // Construction resolves the host; for an unresolved host getAddress returns null, the
            // next call throws into the catch, and the method returns null.
            InetSocketAddress remote = new InetSocketAddress(this.host, this.port);
            InetAddress address = remote.getAddress();
            this.resolvedAddress = address.getHostAddress();
            socket = new Socket();
            // Options are applied before connect so they take effect on the connection; only the
            // buffer for the transfer direction is set, and the size the system granted is read
            // back.
            socket.setTcpNoDelay(this.tcpNoDelay);
            if (doDownload) {
                if (this.socketBufferSize != 0) {
                    socket.setReceiveBufferSize(this.socketBufferSize);
                }
                this.receiveBufferActual = socket.getReceiveBufferSize();
            } else {
                if (this.socketBufferSize != 0) {
                    socket.setSendBufferSize(this.socketBufferSize);
                }
                this.sendBufferActual = socket.getSendBufferSize();
            }
            // The same 10 second limit bounds the connect and each later blocking read.
            int millis = 10000;
            socket.setSoTimeout(millis);
            socket.connect(remote, millis);
            return socket;
        }
        catch (Exception e) {
            this.logError("Couldn't get socket", e);
            // Closes a socket that may have been created before the failure.
            this.closeStreams(socket, null, null);
            socket = null;
        }
        return socket;
    }

    private void closeStreams(Socket socket, InputStream inputStream, OutputStream outputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
            // errors on close are ignored
        }
    }

    private boolean isFullRead(int bytesRead, int expectedBytes) {
        // The read loops keep reading while each read fills the whole request, so a round ends at
        // the first short read.
        return bytesRead == expectedBytes;
    }

    private boolean isWithinWindow(long startTime, long endTime) {
        // 5000 microseconds: the upload loops keep writing while each write plus flush finishes
        // within 5 ms.
        return endTime - startTime <= 5000L;
    }

    /**
     * Keeps indexes inside segmentBytes; anything past the end lands in the last segment.
     */
    private int clampIndex(int value) {
        if (value <= 0) {
            return 0;
        }
        if (value >= this.segmentCount) {
            return this.segmentCount - 1;
        }
        return value;
    }

    @Override
    public void finish() {
    }

    public void download(int threadId) {
        // This local size is compared with the shared bufferSize each round, so the buffer is
        // reallocated only after recordProgress has grown it; a smaller size reuses the larger
        // buffer.
        int bufferSize = this.bufferSize;
        byte[] buffer = new byte[bufferSize];
        Socket socket = this.openSocket(true);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if (socket != null) {
            try {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                // The subclass exchange runs before the barrier; a false result or an exception
                // marks the whole test failed.
                if (!this.readStream(inputStream, outputStream)) {
                    this.failed.set(true);
                }
            }
            catch (IOException e) {
                this.logError("Download failed", e);
                this.failed.set(true);
            }
        } else {
            this.failed.set(true);
        }
        // Every thread reaches the barrier even after a failure, so the others are not left
        // waiting.
        this.awaitThreads();
        if (this.failed.get()) {
            this.closeStreams(socket, inputStream, outputStream);
            return;
        }
        long startReadTime = SocketTransferTest.nowMicros();
        int bytesRead;
        // warm-up phase
        do {
            int currentSize = this.bufferSize;
            if (bufferSize < currentSize) {
                buffer = new byte[currentSize];
                bufferSize = currentSize;
            }
            bytesRead = 0;
            try {
                int bytesReadCount;
                do {
                    bytesReadCount = inputStream.read(buffer, 0, currentSize);
                    bytesRead += bytesReadCount;
                } while (this.isFullRead(bytesReadCount, currentSize));
                // The time after each warm-up round becomes the start of the first measured
                // interval.
                startReadTime = SocketTransferTest.nowMicros();
            }
            catch (IOException e) {
                this.logError("Download failed because", e);
                this.failed.set(true);
            }
        } while (!this.shouldStop(bytesRead));
        if (this.failed.get()) {
            this.closeStreams(socket, inputStream, outputStream);
            return;
        }
        // measurement phase
        while (true) {
            int currentSize = this.bufferSize;
            if (bufferSize < currentSize) {
                buffer = new byte[currentSize];
                bufferSize = currentSize;
            }
            if (this.markTime == 0L) {
                // The first thread to measure sets the segment origin only if the warm-up barrier
                // left it at zero.
                this.markTime = startReadTime;
            }
            int streamReadBytes = 0;
            long endReadTime;
            try {
                int bytesReadCount;
                do {
                    bytesReadCount = inputStream.read(buffer, 0, currentSize);
                    streamReadBytes += bytesReadCount;
                } while (this.isFullRead(bytesReadCount, currentSize));
                endReadTime = SocketTransferTest.nowMicros();
            }
            catch (IOException e) {
                this.logError("Download failed because", e);
                this.failed.set(true);
                // On failure the interval is empty, and recordProgress returns true because failed
                // is set, which closes the socket.
                endReadTime = startReadTime;
            }
            if (this.recordProgress(threadId, startReadTime, endReadTime, streamReadBytes)) {
                this.closeStreams(socket, inputStream, outputStream);
                return;
            }
            // Intervals chain, each starting where the previous one ended, so the segments cover
            // the whole measured time without gaps.
            startReadTime = endReadTime;
        }
    }

    @Override
    public void setHost(final String val) {
        this.host = val;
    }

    @Override
    public boolean isReady() {
        // Each failing check stores a message through setMessage before returning false; warm-up
        // and transfer each need either a time goal or a byte goal.
        if (this.host.length() == 0) {
            this.setMessage("Target empty");
            return false;
        }
        if (this.port == 0) {
            this.setMessage("Port is zero");
            return false;
        }
        if (this.warmupTime == 0L && this.warmupBytes == 0) {
            this.setMessage("No warmup parameter defined");
            return false;
        }
        if (this.timeLimit == 0L && this.byteLimit == 0) {
            this.setMessage("No transfer parameter defined");
            return false;
        }
        if (!this.download && this.uploadLimit == 0) {
            this.setMessage("Upload parameter missing");
            return false;
        }
        if (this.download && this.bufferSize == 0) {
            this.setMessage("Buffer size missing for download");
            return false;
        }
        if (this.threadCount < 1 || this.threadCount > 100) {
            this.setMessage("Number of threads error, current is: " + this.threadCount + ". Min 1 Max 100.");
            return false;
        }
        return true;
    }

    protected synchronized boolean recordProgressPlaceholderUnused() {
        return false;
    }

    protected abstract boolean readStream(InputStream input, OutputStream output) throws IOException;

    public String getHost() {
        return this.host;
    }

    @Override
    public void setPath(String val) {
        this.path = val;
    }

    synchronized boolean shouldStop(int bytesRead) {
        // hasStoped means this thread reached the warm-up goal; isFailed stays true and is
        // returned on the failure path so the caller's loop ends.
        boolean hasStoped = false;
        boolean isFailed = true;
        // A count of -1 marks the test failed and adds no bytes.
        if (bytesRead == -1) {
            this.logMessage("read error");
            this.failed.set(true);
            bytesRead = 0;
        }
        this.bytesTransferred += bytesRead;
        if (this.startTime == 0L) {
            this.startTime = SocketTransferTest.nowMicros();
        }
        this.elapsedTime = SocketTransferTest.nowMicros() - this.startTime;
        // Either goal ends warm-up, and both are checked against totals shared by all threads, so
        // once a goal is met every later call meets it too.
        boolean hasWarmedUpTime = this.warmupTime > 0L && this.elapsedTime >= this.warmupTime;
        boolean hasWarmedUpBytes = this.warmupBytes > 0 && this.bytesTransferred >= this.warmupBytes;
        if (hasWarmedUpTime || hasWarmedUpBytes) {
            ++this.waitingThreads;
            hasStoped = true;
        }
        if (!this.failed.get()) {
            // A thread still warming up returns false and keeps going; the last thread to finish
            // wakes the waiting ones and returns true.
            if (!hasStoped || this.waitingThreads >= this.threadCount) {
                if (hasStoped) {
                    this.notifyAll();
                }
                return hasStoped;
            }
            // wait until every thread has finished its warm-up
            this.markTime = SocketTransferTest.nowMicros();
            try {
                this.wait();
                return hasStoped;
            }
            catch (InterruptedException e) {
                // An interrupt marks the test failed and falls through to wake the others and end
                // the loop.
                this.failed.set(true);
            }
        }
        this.notifyAll();
        return isFailed;
    }

    protected abstract boolean writeStream(InputStream input, OutputStream output) throws IOException;

    public int getUploadLimit() {
        return this.uploadLimit;
    }

    public void upload(int threadId) {
        Random random = new Random();
        int bufferSize = this.bufferSize;
        byte[] buffer = new byte[bufferSize];
        Socket socket = this.openSocket(false);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if (socket != null) {
            try {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                if (!this.writeStream(inputStream, outputStream)) {
                    this.failed.set(true);
                }
            }
            catch (IOException e) {
                this.logError("Upload failed because", e);
                this.failed.set(true);
            }
        } else {
            this.logMessage("Upload test failed because socket is null");
            this.failed.set(true);
        }
        this.awaitThreads();
        if (this.failed.get()) {
            this.closeStreams(socket, inputStream, outputStream);
            return;
        }
        long endWriteTime = 0L;
        int bytesWrittenTotal;
        // warm-up phase
        do {
            int currentSize = this.bufferSize;
            if (bufferSize < currentSize) {
                buffer = new byte[currentSize];
                bufferSize = currentSize;
            }
            if (this.randomData) {
                random.nextBytes(buffer);
            }
            bytesWrittenTotal = 0;
            try {
                long startWriteTime;
                do {
                    startWriteTime = SocketTransferTest.nowMicros();
                    outputStream.write(buffer);
                    outputStream.flush();
                    endWriteTime = SocketTransferTest.nowMicros();
                    bytesWrittenTotal += currentSize;
                } while (this.isWithinWindow(startWriteTime, endWriteTime));
            }
            catch (IOException e) {
                this.logError("Upload failed because", e);
                this.failed.set(true);
            }
        } while (!this.shouldStop(bytesWrittenTotal));
        if (this.failed.get()) {
            this.closeStreams(socket, inputStream, outputStream);
            return;
        }
        // measurement phase
        while (true) {
            int currentSize = this.bufferSize;
            if (bufferSize < currentSize) {
                buffer = new byte[currentSize];
                bufferSize = currentSize;
            }
            if (this.markTime == 0L) {
                this.markTime = SocketTransferTest.nowMicros();
            }
            // Random bytes are generated after the previous interval ended and before this round's
            // writes, so their generation time falls inside the measured interval.
            if (this.randomData) {
                random.nextBytes(buffer);
            }
            // finishWriteTime starts at the previous end, so a failure on the first write yields
            // an empty interval.
            long finishWriteTime = endWriteTime;
            int bytesWritten = 0;
            try {
                long startWriteTime;
                do {
                    startWriteTime = SocketTransferTest.nowMicros();
                    outputStream.write(buffer, 0, currentSize);
                    outputStream.flush();
                    finishWriteTime = SocketTransferTest.nowMicros();
                    bytesWritten += currentSize;
                } while (this.isWithinWindow(startWriteTime, finishWriteTime));
            }
            catch (IOException e) {
                this.logError("Upload failed because", e);
                this.failed.set(true);
            }
            // The interval runs from the previous round's end to this round's last flush.
            if (this.recordProgress(threadId, endWriteTime, finishWriteTime, bytesWritten)) {
                this.closeStreams(socket, inputStream, outputStream);
                return;
            }
            endWriteTime = finishWriteTime;
        }
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public void setPort(int val) {
        this.port = val;
    }

    @Override
    public void execute() {
        this.markRunning();
        this.threads = new Thread[this.threadCount];
        // One segment per 100 ms of timeLimit, plus one: 10,000,000 microseconds gives 101, and
        // with only a byte limit timeLimit is 0, so every byte falls into a single segment.
        this.segmentCount = this.segmentIndex(this.timeLimit) + 1;
        this.segmentBytes = new int[this.segmentCount];
        for (int segmentIndex = 0; segmentIndex < this.segmentCount; ++segmentIndex) {
            this.segmentBytes[segmentIndex] = 0;
        }
        for (int threadId = 0; threadId < this.threadCount; ++threadId) {
            // Each thread runs this object's run method, so all threads share the fields above.
            this.threads[threadId] = new Thread(this);
            // Each array slot is filled before its thread starts, so run can find its own index by
            // thread id.
            this.threads[threadId].start();
        }
        try {
            // Joining every thread before computeStatistics means no thread is still writing the
            // segments while they are summed.
            for (int threadId = 0; threadId < this.threadCount; ++threadId) {
                this.threads[threadId].join();
            }
        }
        catch (Exception e) {
            this.logError("Thread join exception: ", e);
            this.status = "FAIL";
        }
        this.computeStatistics();
        this.markDone();
    }

    @Override
    public void setWarmupTime(int val) {
        this.warmupTime = val;
    }

    @Override
    public int getSpeed() {
        // Measured bytes over measured time only; warm-up is excluded.
        return this.bytesPerSecond(this.transferTime, this.transferredBytes);
    }

    @Override
    public void setWarmupBytes(int val) {
        this.warmupBytes = val;
    }

    @Override
    public int getSpeedMax() {
        return this.maxSpeed;
    }

    @Override
    public void setTimeLimit(int val) {
        this.timeLimit = val;
    }

    @Override
    public int getSpeedMin() {
        return this.minSpeed;
    }

    @Override
    public void setByteLimit(int val) {
        this.byteLimit = val;
    }

    /**
     * Warm-up plus measured bytes; getPrepareBytes returns the warm-up part alone.
     */
    @Override
    public synchronized int getTestBytes() {
        return this.bytesTransferred + this.transferredBytes;
    }

    @Override
    public void setBufferSize(int val) {
        this.bufferSize = val;
    }

    @Override
    public synchronized int getPrepareBytes() {
        return this.bytesTransferred;
    }

    @Override
    public void setSocketBufferSize(int val) {
        this.socketBufferSize = val;
    }

    synchronized void awaitThreads() {
        // Barrier: every thread but the last waits, and the last one wakes them all; an interrupt
        // counts as a failure.
        ++this.readyCount;
        if (this.readyCount < this.threadCount) {
            try {
                this.wait();
            }
            catch (InterruptedException e) {
                this.failed.set(true);
            }
        } else {
            this.notifyAll();
        }
    }

    @Override
    public void setUploadLimit(int val) {
        this.uploadLimit = val;
    }

    public int getByteLimit() {
        return this.byteLimit;
    }

    @Override
    public void setThreadCount(int val) {
        this.threadCount = val;
    }

    @Override
    public int getBufferSize() {
        return this.bufferSize;
    }

    @Override
    public void selectDownload() {
        this.download = true;
    }

    @Override
    public void selectUpload() {
        this.download = false;
    }

    @Override
    public int getProgress() {
        synchronized (this) {
            double warmprogress;
            if (this.startTime == 0L) {
                warmprogress = 0.0;
            } else {
                // Progress follows time when a time limit is set, otherwise bytes: 3,000,000
                // microseconds against a 2,000,000 warm-up plus a 10,000,000 limit gives 25.
                if (this.timeLimit != 0L) {
                    double now = (double)(SocketTransferTest.nowMicros() - this.startTime);
                    warmprogress = now / (double)(this.warmupTime + this.timeLimit);
                } else {
                    warmprogress = (double)(this.bytesTransferred + this.transferredBytes);
                    warmprogress /= (double)(this.warmupBytes + this.byteLimit);
                }
            }
            if (warmprogress < 0.0) {
                warmprogress = 0.0;
            }
            // Capped at 99, so this method never reports 100.
            if (warmprogress >= 1.0) {
                warmprogress = 0.99;
            }
            return (int)(warmprogress * 100.0);
        }
    }

    @Override
    public String getIp() {
        return this.resolvedAddress;
    }

    @Override
    public int getTestTime() {
        // Measured time in microseconds, truncated to int.
        return (int)this.transferTime;
    }

    @Override
    public void run() {
        int i;
        long threadId = Thread.currentThread().getId();
        // Stays -1 if no slot matches; the index is passed on only to log lines in recordProgress.
        int index = -1;
        for (i = 0; i < this.threadCount; ++i) {
            if (this.threads[i] == null || this.threads[i].getId() != threadId) continue;
            index = i;
            break;
        }
        if (this.download) {
            this.download(index);
        } else {
            this.upload(index);
        }
    }

    @Override
    public int getPrepareTime() {
        return (int)this.elapsedTime;
    }

    @Override
    public boolean hasSucceeded() {
        return this.failed.get() == false;
    }

    @Override
    public int getPercentTier1() {
        return this.percentTier1;
    }

    @Override
    public int getPercentTier2() {
        return this.percentTier2;
    }

    @Override
    public int getPercentTier3() {
        return this.percentTier3;
    }

    @Override
    public int getPercentTier4() {
        return this.percentTier4;
    }

    @Override
    public int getPercentTier5() {
        return this.percentTier5;
    }

    @Override
    public int getPercentTier6() {
        return this.percentTier6;
    }

    synchronized boolean recordProgress(int threadId, long readStartTime, long readFinishedTime, int bytesRead) {
        int hasFinished = 0;
        if (bytesRead == -1) {
            this.failed.set(true);
            bytesRead = 0;
        }
        this.transferredBytes += bytesRead;
        // Indexes are relative to markTime; the unclamped values set the divisor and the clamped
        // ones set the slots that are written.
        int startSegment = this.segmentIndex(readStartTime - this.markTime);
        int startInterval = this.clampIndex(startSegment);
        this.transferTime = readFinishedTime - this.markTime;
        int endSegment = this.segmentIndex(this.transferTime);
        int intervalIndex = this.clampIndex(endSegment);
        // spread the bytes evenly over the covered segments
        int reminder = Math.abs(startSegment - endSegment) + 1;
        // For example, 30,000 bytes from 150,000 to 420,000 microseconds span segments 1 to 4, so
        // each gets 7,500; the remainder of the integer division stays in transferredBytes but in
        // no segment.
        int valueAvg = bytesRead / reminder;
        for (int ii = startInterval; ii <= intervalIndex; ++ii) {
            int n = ii;
            this.segmentBytes[n] = this.segmentBytes[n] + valueAvg;
        }
        SdkLog.logDebug(SocketTransferTest.TAG, this.transferTime + ": " + threadId + " -> " + startSegment + ", " + startInterval + ", " + endSegment + ", " + intervalIndex + " -> " + valueAvg + " (" + bytesRead + ")");
        // Sums up to eleven segments, intervalIndex - 10 through intervalIndex, as the recent
        // throughput that drives buffer sizing.
        int ii = Math.max(0, intervalIndex - 10);
        int sumOf10Values = 0;
        while (ii <= intervalIndex) {
            sumOf10Values += this.segmentBytes[ii];
            ++ii;
        }
        // The shared buffer grows fourfold when recent traffic exceeds 64 buffers, above 524,288
        // bytes for 8,192; it shrinks fourfold, not below 128, only after ten segments and when
        // traffic falls under four buffers.
        if (sumOf10Values > this.bufferSize * 64) {
            this.bufferSize *= 4;
            SdkLog.logDebug(SocketTransferTest.TAG, this.transferTime + ": " + threadId + " -> Sum is: " + sumOf10Values + ", increasing buffersize to: " + this.bufferSize);
        } else if (intervalIndex >= 10 && sumOf10Values < this.bufferSize * 4 && this.bufferSize > 128) {
            this.bufferSize /= 4;
            if (this.bufferSize < 128) {
                this.bufferSize = 128;
            }
            SdkLog.logDebug(SocketTransferTest.TAG, this.transferTime + ": " + threadId + " -> Sum is: " + sumOf10Values + ", decreasing buffersize to: " + this.bufferSize);
        }
        // The byte limit counts warm-up bytes as well as measured ones; either limit ends the
        // calling thread's loop.
        if (this.timeLimit > 0L && this.transferTime > this.timeLimit) {
            hasFinished = 1;
        }
        if (this.byteLimit > 0 && this.transferredBytes + this.bytesTransferred > this.byteLimit) {
            hasFinished = 1;
        }
        // Status becomes OK once any measured byte is recorded; hasSucceeded reads only the failed
        // flag.
        if (this.transferredBytes > 0) {
            this.status = "OK";
        }
        // A failure from any thread ends every thread's loop at its next call here.
        if (this.failed.get()) {
            return true;
        }
        return hasFinished != 0;
    }

}
