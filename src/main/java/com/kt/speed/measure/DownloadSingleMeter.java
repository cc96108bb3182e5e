/*
 * Measures download throughput over a single TCP connection, reading what the server sends without
 * writing any request. Each read has an overhead estimate added, and read timestamps decide where
 * the slices end. First comes a fixed 300 ms warm-up whose bytes are skipped; then up to testCount
 * slices of timeSlice ms are each converted to bps, reported through the handler and collected.
 * The watchdog is started only once the warm-up ends, and the loop stops after testCount slices,
 * at end of stream or when the socket closes.
 */
package com.kt.speed.measure;

import com.kt.speed.core.DelayedSocketCloser;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.util.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadSingleMeter {
    /**
     * Port used by measure(String).
     */
    public static final int DEFAULT_PORT = 10012;

    /**
     * 로깅을 위한 인스턴스
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** 전송속도 측정을 위한 시간간격이다. (milli-seconds). default:500ms */
    private int timeSlice = 500;
    /** 전송속도 측정을 위한 반복수. default:20 */
    private int testCount = 20;
    /** 랜덤 다운로드 패킷의 최대 MTU 크기 이다. (Not Path MTU, bytes). default:1460 */
    private int mtuSize = 1460;
    /** 서버와 연결을 위한 타임아웃 */
    private int connectionTimeout = 3000;
    /** 패킷 오버헤드 (bytes). default:40 */
    private int packetOverhead = 40;
    /** 다운로드 시 버퍼 크기. default:512k */
    private int bufferSize = 256 * 1024 * 2;

    /**
     * When null, the per-slice events are built but not delivered anywhere.
     */
    private MeasureEventHandler handler;

    /**
     * Default constructor.
     */
    public DownloadSingleMeter() {
    }

    /**
     * 전송속도를 측정한다.
     *
     * @return 측정된 각 구간별 속도값 리스트. bps (bits/s)
     */
    public List<Long> measure(String ip) {
        // Delegates with DEFAULT_PORT.
        return measure(ip, DEFAULT_PORT);
    }

    /**
     * 전송속도를 측정한다.
     *
     * @return 측정된 각 구간별 속도값 리스트. bps (bits/s)
     */
    public List<Long> measure(String ip, int port) {

        // 655,360-byte read buffer.
        byte[] buf = new byte[256*2560];
        final List<Long> values = new ArrayList<>(testCount);
        // Slice length in nanoseconds; e.g. 500 ms gives 500,000,000.
        final long intervalNanos = 1000*1000L * timeSlice;
        final InetSocketAddress remote = new InetSocketAddress(ip, port);
        final Socket socket = new Socket();
        InputStream in = null;

        // Options are set before connect so they apply to the connection; a failure is only
        // logged.
        try {
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(bufferSize);
        } catch (SocketException e) {
            logger.debug("can not change socket parameter : {}",e.getMessage());
        }

        // setup a house keeper to detect stopped socket communication.
        final DelayedSocketCloser socketCloser = new DelayedSocketCloser(socket, (long) (timeSlice * testCount * 1.5));

        try {
            socket.connect(remote, connectionTimeout);
            logger.debug("Server Connect OK.");

            in = socket.getInputStream();

            logger.debug("buffer=(receive={}, send={}), soLinger={}, tos={}"
                    , socket.getReceiveBufferSize(), socket.getSendBufferSize(), socket.getSoLinger(),
                    socket.getTrafficClass());

            // false during the warm-up; bytes then go to skipBytes instead of the measured totals.
            boolean ready = false;
            int size = 0;
            int count = 0;
            long totalBytes = 0;
            long currentBytes = 0;
            long skipBytes = 0;
            long bps, bpsTotal;
            // startNanos : ready 시작 지점
            // beforeNanos: 직전 구간 지점
            // nextNanos : 다음 측정시간 지점
            long startNanos = 0;
            long beforeNanos = 0;
            long nextNanos = 0;
            long nowNanos = 0;
            long realNanos, totalNanos;

            // Slice boundaries are checked only when a read returns, so a slice ends at the first
            // read past its deadline.
            while (!socket.isClosed() && (size = in.read(buf)) != -1) {
                // set initial times only once.
                nowNanos = System.nanoTime();
                // Only the first read sets the time base, because startNanos is nonzero
                // afterwards.
                if (!ready && startNanos == 0) {
                    beforeNanos = nowNanos;
                    startNanos = nowNanos;
                    // The warm-up window is a fixed 300 ms, independent of timeSlice.
                    nextNanos = beforeNanos + 300*1000*1000L;
                }
                // socket level overhead size(에더넷 | IP | TCP 계층의 헤더정보)를 더한다.
                size += (packetOverhead * ((size / mtuSize) + 1));
                if (ready) {
                    totalBytes += size;
                    currentBytes += size;
                } else {
                    skipBytes += size;
                }
                //소캣으로부터 read하는 시간을 체크해서 일정한 구간시간 이후에 버퍼사이즈를 계산한다.
                if (nowNanos > nextNanos) {
                    // Actual length of the slice just ended, from the previous boundary to this
                    // read.
                    realNanos = nowNanos - beforeNanos; //현재구간의 실제수행시간

                    if (ready) {
                        count++;

                        // Example: 6,250,000 bytes over 500,000,000 ns gives 6,250,000*8e9/5e8 =
                        // 100,000,000 bps.
                        bps = currentBytes * 1000L * 1000L * 1000 * 8 / realNanos;
                        // Scales the running total by this slice's length times count, which
                        // approximates the average when slices are of similar length.
                        bpsTotal = (long) (totalBytes * 1000.0 * 1000 * 1000 * 8 / realNanos / count);

                        String log = String.format("#%02d  bytes=%9d,  Mbps=%7.2f,  Duration=%7.2f", count, currentBytes, (bps / 1000000.), (realNanos / 1000000.));
                        logger.debug(log);

                        values.add(bps);

                        // 실시간으로 결과를 보고한다.
                        callback(realNanos / (1000 * 1000L), currentBytes, totalBytes, bps, bpsTotal);

                        // The deadline advances from the previous deadline rather than from now,
                        // so late reads do not shift later slice boundaries.
                        nextNanos += intervalNanos;
                        currentBytes = 0;

                    } else {
                        // Warm-up rate is only logged and never added to the values.
                        bps = skipBytes * 1000L * 1000 * 1000 * 8 / realNanos;
                        String log = String.format("skip bytes=%9d,  Mbps=%7.2f,  Duration=%7.2f", skipBytes, (bps / 1000000.), (realNanos / 1000000.));
                        logger.debug(log);

                        nextNanos += intervalNanos;
                        // Resetting startNanos keeps the warm-up out of the final total duration.
                        startNanos = nowNanos;
                        ready = true;
                        // measure proper time slice.
                        socketCloser.start();
                    }
                    // The next slice is measured from this read.
                    beforeNanos = nowNanos;

                    // 테스트할 횟수를 초과하면 루프종료...
                    if (count == testCount) {
                        // Only reached after a measured slice, since the warm-up branch does not
                        // change count.
                        break;
                    }
                }
            }
            // From the end of the warm-up to the last read.
            totalNanos = nowNanos - startNanos;

            // Guards against division by zero when no read set the time base; the result is logged
            // only.
            bpsTotal = (totalNanos == 0) ? 0 : (long) (totalBytes * 1000.0 * 1000 * 1000 * 8 / totalNanos);

            String log = String.format("Total Bytes=%10d,  Mbps=%7.2f,  Duration=%7.2f", totalBytes, (bpsTotal / 1000000.), (totalNanos / 1000000.));
            logger.debug(log);
        } catch (IOException e) {
            logger.error("Failed to measure download speed", e);
            throw new MyInternalException("error.network");
        } catch (RuntimeException e) {
            logger.error("Failed to measure download speed", e);
            throw new MyInternalException("error.internal");
        } finally {
            // Cancels the watchdog and closes the socket on every exit path.
            socketCloser.cancel();

            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
        return values;
    }

    /**
     * 중간중간 측정결과 값을 결과를 보고한다.
     */
    private void callback(long durationMills,
                          long currentBytes, long totalBytes, long bps, long bpsTotal) {

        // Like the multi-connection meter's event, plus BYTES_TOTAL for the measured bytes so far.
        MeasureEvent event = new MeasureEvent(MeasureEventType.DOWN);
        event.setMeasureValue("DURATION", durationMills);
        event.setMeasureValue("BYTES", currentBytes);
        event.setMeasureValue("BYTES_TOTAL", totalBytes);
        event.setMeasureValue("BPS", bps);
        event.setMeasureValue("MBPS", MathUtils.round(bps/1000000.0, 3));

        if (handler != null) {
            handler.handleEvent(event);
        }
    }

    public int getTimeSlice() {
        return timeSlice;
    }

    public void setTimeSlice(int timeSlice) {
        this.timeSlice = timeSlice;
    }

    public int getTestCount() {
        return testCount;
    }

    public void setTestCount(int testCount) {
        this.testCount = testCount;
    }

    public int getMtuSize() {
        return mtuSize;
    }

    public void setMtuSize(int mtuSize) {
        this.mtuSize = mtuSize;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getPacketOverhead() {
        return packetOverhead;
    }

    public void setPacketOverhead(int packetOverhead) {
        this.packetOverhead = packetOverhead;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public MeasureEventHandler getHandler() {
        return handler;
    }

    public void setHandler(MeasureEventHandler handler) {
        this.handler = handler;
    }
}
