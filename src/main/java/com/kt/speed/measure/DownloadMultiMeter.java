/*
 * Measures download throughput over a control connection plus several parallel data connections.
 * The control connection does a READY / AUTH-REQ / AUTH-OK handshake, whose reply supplies the
 * session id, buffer size, packet overhead and a comma-separated list of child ports. One
 * ChildDownloadRunner thread per port then authenticates with that session id and adds every read
 * (plus overhead) to the shared counter. The calling thread samples the counter once per time
 * slice, turns each sample into bps, reports it through the handler and returns the list.
 * sessionId, bufferSize, packetOverhead and readySignal must be set before the children start, and
 * the finally block stops every child.
 */
package com.kt.speed.measure;

import com.kt.speed.core.DelayedSocketCloser;
import com.kt.speed.error.MyInternalException;
import com.kt.speed.util.MathUtils;
import com.kt.speed.util.ParamUtils;
import com.kt.speed.util.SocketUtils;
import com.kt.speed.util.SystemInfoUtils;
import com.kt.speed.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadMultiMeter {

    /**
     * Control-connection port used by measure(String).
     */
    public static final int DEFAULT_PORT = 10021;

    /**
     * 1,048,576 bytes; used when the server's BUFFER parameter is missing or not an integer and no
     * client value was set.
     */
    public static final int DEFAULT_BUFFER_SIZE = 256*1024*4;
    /**
     * 4,194,304 bytes; on non-Windows systems each child clamps bufferSize to this before setting
     * its receive buffer.
     */
    public static final int MAX_BUFFER_4MAC = 256*1024*16;

    /**
     * Default milliseconds to wait for the first READY; longer than REQUEST_TIMEOUT.
     */
    public static final int WAITING_TIMEOUT = 15000;
    /**
     * Milliseconds; default for the connect and request timeouts, and also the fixed wait for
     * child readiness in prepareChildRunners.
     */
    public static final int REQUEST_TIMEOUT = 3000;

    /**
     * 로깅을 위한 인스턴스
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** 전송속도 측정을 위한 시간간격이다. (milli-seconds). default:500ms */
    private int timeSlice = 500;
    /** 전송속도 측정을 위한 반복수. default:20 */
    private int testCount = 20;
    /** 전송속도 측정을 위한 타임아웃 */
    private int testTimeout = (int) (timeSlice * testCount * 2.5);
    /** 랜덤 다운로드 패킷의 최대 MTU 크기 이다. (Not Path MTU, bytes). default:1460 */
    private int mtuSize = 1460;
    /** 서버와 연결을 위한 타임아웃 */
    private int connectionTimeout = REQUEST_TIMEOUT;
    /** 패킷 오버헤드 (bytes). default:0 */
    private int packetOverhead = 0;
    /** 다운로드 시 버퍼 크기. default:0 */
    private int bufferSize = 0;
    /** 메시지 대기 타임아웃 */
    private int waitingTimeout = WAITING_TIMEOUT;
    /** 메시지 요청 타임아웃 */
    private int requestTimeout = REQUEST_TIMEOUT;

    /**
     * Written by every child thread through addCount and read by the calling thread through
     * getInterval.
     */
    private final TrafficCounter counter = new TrafficCounter();
    /**
     * Taken from the control connection's AUTH-OK reply and sent by each child in its own
     * AUTH-REQ.
     */
    private String sessionId;
    /**
     * Recreated per measure call with one count per child port; a child counts it down once
     * authenticated, or when it throws before reaching that point.
     */
    private CountDownLatch readySignal;
    /**
     * When null, the per-slice events are built but not delivered anywhere.
     */
    private MeasureEventHandler handler;

    /**
     * 전송속도를 측정한다.
     *
     * @return 측정된 각 구간별 속도값 리스트. bps (bits/s)
     */
    public List<Long> measure(String ip) {
        return measure(ip, DEFAULT_PORT);
    }

    /**
     * 전송속도를 측정한다.
     *
     * @return 측정된 각 구간별 속도값 리스트. bps (bits/s)
     */
    public List<Long> measure(String ip, int port) {

        // Holds one bps value per completed time slice; if the thread is interrupted, the slices
        // gathered so far are returned.
        final List<Long> values = new ArrayList<>(testCount);
        final InetSocketAddress remote = new InetSocketAddress(ip, port);
        final Socket socket = new Socket();

        // setup a house keeper to detect stopped socket communication.
        final DelayedSocketCloser socketCloser = new DelayedSocketCloser(socket, testTimeout);

        // Declared outside the try so the finally block can stop whichever children were started,
        // even if setup fails midway.
        final List<ChildDownloadRunner> childRunners = new ArrayList<>();
        // Saved so the finally block can restore the caller's priority after it was raised to the
        // maximum.
        int priority = Thread.currentThread().getPriority();
        try {
            socket.connect(remote, connectionTimeout);
            logger.info("Server Connect OK.");

            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();

            // 쓰레드 우선순위를 높인다.
            ThreadUtils.setThreadPriority(Thread.MAX_PRIORITY);

            // The server greets first; readMessage turns a timeout into MyInternalException, so
            // recv is never null here.
            String recv = readMessage(in, waitingTimeout);

            if (!recv.equals("READY;")) {
                logger.debug("Unexpected response. Expected=[READY;], Received=[{}]", recv);
                throw new MyInternalException("error.network");
            }
            // The control connection carries no session id; the server assigns one in its reply.
            out.write("AUTH-REQ:;".getBytes());
            out.flush();

            recv = readMessage(in, requestTimeout);

            // Prefix match only, because the reply also carries parameters (SESSIONID, BUFFER,
            // OVERHEAD, PORT) that are parsed next.
            if (!recv.startsWith("AUTH-OK")) {
                logger.debug("Unexpected response. Expected=[AUTH-OK:...], Received=[{}]", recv);
                throw new MyInternalException("error.network");
            }
            Map<String, String> params = ParamUtils.getParamMap(recv);

            // SessionId 정보.
            sessionId = params.get("SESSIONID");
            // 버퍼설정값을 선정한다.
            choiceBufferSize(params.get("BUFFER"));
            // 버퍼설정값을 시스템 프로퍼티에 설정한다.
            System.setProperty("TCP_WINDOW_DOWN", String.valueOf(bufferSize));
            // 패킷Ovearhead 설정값을 선정한다.
            choicePacketOverhead(params.get("OVERHEAD"));
            // 여러개의 단일 쓰레드를 이용한 측정을 위해서 Child Runner 들을 셋업한다.
            prepareChildRunners(childRunners, ip, params.get("PORT"));

            // prevTime and realTime measure each slice in ms; realTimeTotal and totalBytes feed
            // only the final log line.
            long prevTime;
            long realTime = 0;
            long realTimeMax = 0;
            long realTimeTotal;
            long currentBytes = 0;
            long totalBytes = 0;
            long bps;

            // 주서버...시작시간 전송 : 여기가 주시작 시간 기준이다.
            out.write("START;".getBytes());
            out.flush();
            // The time base is taken right after START is flushed, so the first slice is measured
            // from the moment the server was told to begin.
            prevTime = System.nanoTime();
            realTimeTotal = 0;
            // The watchdog is armed only now, so its testTimeout period (25000 ms with the
            // defaults) covers the transfer and not the handshake.
            socketCloser.start();

            counter.start();

            for (int i = 0; i < testCount; i++) {
                ThreadUtils.accurateSleep(timeSlice);
                // The bytes the children counted during this slice, which also feed the overall
                // total.
                currentBytes = counter.getInterval();
                totalBytes += currentBytes;
                int count = i + 1;

                long thisTime = System.nanoTime();
                // nanoTime difference converted to whole milliseconds.
                realTime = (thisTime - prevTime) / 1000000;
                prevTime = thisTime;

                // Guards the division below; the fallback is a fixed 500, not timeSlice.
                if (realTime <= 0) {
                    realTime = 500;
                }
                realTimeTotal += realTime;
                if (realTimeMax < realTime) {
                    realTimeMax = realTime;
                }

                // Example: 6,250,000 bytes in 500 ms gives 6,250,000*1000*8/500 = 100,000,000 bps,
                // that is 100 Mbps.
                bps = currentBytes * 1000 * 8 / realTime;
                // A slice more than 10% off target is only logged, e.g. 560 ms against 500 gives
                // 1.12; its value is still recorded.
                double d = (double) realTime / timeSlice;
                if (d < 0.9 || d > 1.1) {
                    logger.error("################### Abnormal real time slice::: realTime={}ms", realTime);
                }

                String log = String.format("#%02d  bytes=%9d,  Mbps=%7.2f,  Duration=%d", count, currentBytes, (bps / 1000000.), realTime);
                logger.debug(log);

                // The value is recorded before the child check, but the list is lost if that check
                // throws.
                values.add(bps);

                // 실시간으로 결과를 보고한다.
                callback(realTime, currentBytes, bps);

                // check child thread status.
                int runningCount = getRunningCount(childRunners);
                // 모든 ChildRunner 가 동작을 중지했다면, 메인테스트를 중지한다.
                if (runningCount == 0) {
                    // Every child has left its running state, so the measurement aborts with a
                    // network error instead of returning values.
                    logger.error("No ChildRunner exists");
                    throw new MyInternalException("error.network");
                }
            }

            logger.debug("max of real time slice = {}ms", realTimeMax);

            // 주서버...측정이 종료되었음을 서버에 전송 : 여기가 주종료시간 기준이다.
            out.write("STOP;".getBytes());
            out.flush();

            // Overall rate over the summed real slice times; it is logged only, not returned.
            double mbps = totalBytes * 1000.0 * 8.0 / realTimeTotal / 1000000.;
            logger.info("total test time={}ms", realTimeTotal);
            // Casting to int and dividing by 100.0 truncates the value to two decimals.
            logger.info("total bytes={}, Mbps={}", totalBytes, (int) (mbps * 100.0) / 100.0);

        } catch (IOException e) {
            logger.error("Failed to measure download speed", e);
            throw new MyInternalException("error.network");
        } catch (MyInternalException e) {
            // MyInternalException is rethrown as is; without this catch, the following
            // RuntimeException catch would remap it to error.internal.
            throw e;
        } catch (RuntimeException e) {
            logger.error("Failed to measure download speed", e);
            throw new MyInternalException("error.internal");
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to return the partial values.
            Thread.currentThread().interrupt();
        } finally {
            // Only sets each child's stop flag; the threads are not joined, and a child leaves its
            // loop at its next check.
            for (ChildDownloadRunner runner: childRunners) {
                runner.stop();
            }
            ThreadUtils.setThreadPriority(priority);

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
    private void callback(long durationMills, long currentBytes, long bps) {
        // Carries the slice duration in ms, its bytes, bps, and Mbps rounded to three decimals.
        MeasureEvent event = new MeasureEvent(MeasureEventType.DOWN);
        event.setMeasureValue("DURATION", durationMills);
        event.setMeasureValue("BYTES", currentBytes);
        event.setMeasureValue("BPS", bps);
        event.setMeasureValue("MBPS", MathUtils.round(bps/1000000.0, 3));

        if (handler != null) {
            handler.handleEvent(event);
        }
    }

    /**
     * Counts children between successful authentication and the end of their run, since running is
     * set after AUTH-OK and cleared in their finally block.
     */
    private int getRunningCount(List<ChildDownloadRunner> childRunners) {
        int runningCount = 0;
        for (ChildDownloadRunner child: childRunners) {
            if (child.isRunning())
                runningCount++;
        }
        return runningCount;
    }

    /**
     * With a null port list no child starts, the latch is zero, and the first slice then aborts
     * with "No ChildRunner exists"; a non-numeric port throws NumberFormatException, which measure
     * maps to error.internal.
     */
    private void prepareChildRunners(List<ChildDownloadRunner> childRunners, final String ip, String host_ports) throws InterruptedException {

        List<Integer> portList = new ArrayList<>();

        /**
         * 멀티 부서버들의 접속 포트 정보를 파싱한다.
         */
        String []ss;
        if (host_ports != null) {
            ss = host_ports.split("\\,");
            for (String sPort : ss) {
                portList.add(Integer.parseInt(sPort));
            }
        }

        /**
         * 쓰레드의 동기화를 위한 개체를 생성한다.
         */
        readySignal = new CountDownLatch(portList.size());

        /**
         * 멀티 부서버들과 연결을 위한 쓰레드들을 생성한다.
         */
        for (int childPort : portList) {
            // Each child gets its own thread named after its port; the threads are not kept, and
            // the runners are stopped through their flags.
            ChildDownloadRunner childRunner = new ChildDownloadRunner(ip, childPort);
            childRunners.add(childRunner);

            Thread childThread = new Thread(childRunner);
            childThread.setName("DownChild-" + childPort);
            childThread.start();
        }

        // wait connection and authentication of all child socket.
        boolean allReadyOk = readySignal.await(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
        // The wait uses the REQUEST_TIMEOUT constant, not the requestTimeout field; on timeout,
        // measurement goes ahead with whichever children are ready.
        if (!allReadyOk) {
            // Example: 4 children with a remaining latch count of 1 logs 3/4.
            logger.info("Active ChildRunner={}/{}", (childRunners.size() - readySignal.getCount()), childRunners.size());
        }

        /**
         * 쓰레드 생성 후 측정 시작 전에 여유 시간 200 ms를 둔다.
         */
        Thread.sleep(200);
    }

    /**
     * A nonzero bufferSize means the client set it, so the server value is ignored; a null or
     * non-numeric BUFFER makes parseInt throw, which selects DEFAULT_BUFFER_SIZE.
     */
    private void choiceBufferSize(String param) {
        // 클라이언트 설정값이 있으면 서버쪽에서 얻은 값을 사용하지 않는다.
        // param 값이 없거나, 파싱중 에러 발생시 기본값을 사용한다.
        if (bufferSize == 0) {
            try {
                bufferSize = Integer.parseInt(param);
            } catch (RuntimeException e) {
                bufferSize = DEFAULT_BUFFER_SIZE;
            }
        }
        logger.info("buffer size = {}", bufferSize);
    }

    /**
     * Same rule as the buffer size, except that a missing or bad OVERHEAD leaves the value at 0
     * rather than using a default.
     */
    public void choicePacketOverhead(String param) {
        // 클라이언트 설정값이 있으면 서버쪽에서 얻은 값을 사용하지 않는다.
        // param 값이 없거나, 파싱중 에러 발생시 기존값을 유지한다.
        if (packetOverhead == 0) {
            try {
                packetOverhead = Integer.parseInt(param);
            } catch (RuntimeException e) {
            }
        }
        logger.info("packet overhead = {}", packetOverhead);
    }
    /**
     * Used by both the control connection and the children; a null from SocketUtils is treated as
     * a timeout and raised as MyInternalException.
     */
    public String readMessage(InputStream in, long timeout) throws IOException {
        String message = SocketUtils.readMessage(in, timeout);
        if (message == null) {
            logger.error("Request Timed out");
            throw new MyInternalException("error.network");
        }
        logger.debug("receive message:[{}]", message);

        return message;
    }

    /**
     * Inner class, so it reads the outer bufferSize, sessionId, packetOverhead, mtuSize, counter
     * and readySignal, all of which measure sets before the thread starts.
     */
    public class ChildDownloadRunner implements Runnable {
        final String ip;
        final int port;
        /**
         * Volatile because stop() writes it from the measuring thread while run() reads it in its
         * loop.
         */
        volatile boolean stopped = false;
        // 최초 ready + auth
        volatile boolean running = false;

        public ChildDownloadRunner(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            logger.debug("ChildRunner-{} Start", port);
            // Lowest priority, so the sampling thread at maximum priority keeps its slice timing.
            ThreadUtils.setThreadPriority(Thread.MIN_PRIORITY);

            final InetSocketAddress remote = new InetSocketAddress(ip, port);
            final Socket socket = new Socket();

            // Clamps the shared outer field rather than a local copy, so every child and
            // getBufferSize see the clamped value.
            if (!SystemInfoUtils.isWindows() && bufferSize > MAX_BUFFER_4MAC) {
                bufferSize = MAX_BUFFER_4MAC;
            }

            // Options are set before connect so the receive buffer applies to the connection; a
            // failure is only logged.
            try {
                socket.setTcpNoDelay(true);
                socket.setReceiveBufferSize(bufferSize);
            } catch (SocketException e) {
                logger.debug("can not change socket parameter : {}",e.getMessage());
            }

            // setup a house keeper to detect stopped socket communication.
            final DelayedSocketCloser socketCloser = new DelayedSocketCloser(socket, testTimeout);

            try {
                socket.connect(remote, connectionTimeout);
                logger.debug("Connect OK.");

                final InputStream in = socket.getInputStream();
                final OutputStream out = socket.getOutputStream();

                String recv = readMessage(in, requestTimeout);

                // Returning here leaves running false, so this child never counts in
                // getRunningCount.
                if (!recv.startsWith("READY;")) {
                    logger.debug("Unexpected response. Expected=[READY;], Received=[{}]", recv);
                    return;
                }
                // The session id from the control connection ties this data connection to the same
                // measurement.
                String send = String.format("AUTH-REQ:SESSIONID=%s;", sessionId);
                out.write(send.getBytes());
                out.flush();

                recv = readMessage(in, requestTimeout);

                // Unlike the control connection, the child's AUTH-OK must be followed directly by
                // ';'.
                if (!recv.startsWith("AUTH-OK;")) {
                    logger.debug("Unexpected response. Expected=[AUTH-OK;], Received=[{}]", recv);
                    return;
                }

                // running is set before countDown, so once measure's await returns,
                // getRunningCount already sees this child.
                running = true;
                readySignal.countDown();

                // 14,599-byte read buffer.
                byte[] buf = new byte[14600-1];
                int size = 0;
                long total = 0;

                // START PACKET를 보냄으로써 부서버의 측정을 시작시킨다.
                out.write("START;".getBytes());
                out.flush();
                socketCloser.start();

                long start = System.currentTimeMillis();
                // The loop ends when the thread is stopped, interrupted (Thread.interrupted also
                // clears the flag), the socket is closed, or the stream ends.
                while (!stopped && !Thread.interrupted() && !socket.isClosed() && (size = in.read(buf)) != -1) {
                    // socket level overhead size(에더넷 | IP | TCP 계층의 헤더정보)를 더한다.
                    size += (packetOverhead * ((size/mtuSize)+1));
                    // The overhead is added per estimated packet; e.g. a 2920-byte read with
                    // mtuSize 1460 and overhead 40 counts 2920 + 40*(2+1) = 3040 bytes.
                    counter.addCount(size);
                    total += size;
                }
                long duration = System.currentTimeMillis() - start;

                // STOP is sent only while the socket is still open, so a socket closed by the
                // watchdog is not written to.
                if (!socket.isClosed()) {
                    out.write("STOP;".getBytes());
                    out.flush();
                }

                logger.debug("ChildRunner-{} : duration={}ms, Mbps={}", port, duration, (total/(double)duration/1000));

            } catch (IOException | RuntimeException e) {
                // Counts the latch down only if the child had not authenticated, so it is never
                // counted down twice for one child.
                logger.error("Exception in ChildRunner-{}", port, e);
                if (!running) {
                    readySignal.countDown();
                }
            } finally {

                // Clearing running here lets the main loop detect that this child has ended.
                socketCloser.cancel();
                running = false;
                try {
                    socket.close();
                } catch (IOException ignore) {}
            }

            logger.debug("ChildRunner-{} Stop", port);
        }
        /**
         * Only sets the flag; a read that is already blocked continues until data arrives, the
         * socket closes or the stream ends.
         */
        public void stop() {
            stopped = true;
        }
        public boolean isRunning() {
            return running;
        }
    }

    public int getTimeSlice() {
        return timeSlice;
    }

    /**
     * testTimeout was computed at construction and does not change with this; use setTestTimeout
     * to adjust it.
     */
    public void setTimeSlice(int timeSlice) {
        this.timeSlice = timeSlice;
    }

    public int getTestCount() {
        return testCount;
    }

    public void setTestCount(int testCount) {
        this.testCount = testCount;
    }

    public int getTestTimeout() {
        return testTimeout;
    }

    public void setTestTimeout(int testTimeout) {
        this.testTimeout = testTimeout;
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

    /**
     * A nonzero value takes precedence over the server's OVERHEAD parameter.
     */
    public void setPacketOverhead(int packetOverhead) {
        this.packetOverhead = packetOverhead;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * A nonzero value takes precedence over the server's BUFFER parameter; non-Windows children
     * may still clamp it to MAX_BUFFER_4MAC.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public MeasureEventHandler getHandler() {
        return handler;
    }

    public void setHandler(MeasureEventHandler handler) {
        this.handler = handler;
    }

    public int getWaitingTimeout() {
        return waitingTimeout;
    }

    /**
     * Applies only to the first READY on the control connection.
     */
    public void setWaitingTimeout(int waitingTimeout) {
        this.waitingTimeout = waitingTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Applies to the control AUTH reply and to both child messages, but not to the wait for child
     * readiness.
     */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
