/*
 * Measures playback of a video stream in a VideoView that is added to a ViewHost. Every step runs
 * through a nested stateless4j state machine, whose entry and exit actions record times, received
 * bytes, stall time and the buffering count. execute posts creation of the machine to the main
 * looper and blocks on a latch until the FINISHED state counts it down. Media player callbacks,
 * view attach and detach events, delayed timeout tasks and a 100 ms position poll all feed
 * triggers into the machine. The configuration setters must be called before execute, and the
 * result getters read the fields left by the last run.
 */
package pl.rendator.rfcore.check;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import pl.rendator.rfcore.LogAdapter;
import pl.rendator.rfcore.traffic.TrafficSource;
import pl.rendator.rfcore.ViewHost;

import stub.statemachine.LoggingStateMachine;

public class VideoStreamCheck extends AbstractTest {

    private static final String tag = VideoStreamCheck.class.getSimpleName();

    /**
     * DONE is reused for init success, player prepared and playback completed; its effect depends
     * on the state it reaches.
     */
    private enum Trigger {
        INIT,
        PREPARE,

        DONE,
        STOP,

        BUFFERING,
        PLAYING,
        STALING,
        DONE_STALE_TIMER,

        ERROR,

        VIEW_ATTACHED,
        VIEW_DETACHED

    }
    /**
     * Kept in error when the run ends on an error; getError returns its name.
     */
    public static enum Failure {
        NO_STREAMS,
        CANNOT_SHOW_VIDEO,
        BUFFERING_TIMEOUT,
        PREPARING_TIMEOUT,
        OTHER
    }
    /**
     * STARTED owns the VideoView, and TESTING_STREAM, PREPARING, RUNNING, PLAYING, BUFFERING and
     * STALE all nest under it. Leaving any of them for INITIALIZATION or FINISHED therefore also
     * runs the exit actions of each enclosing state.
     */
    public enum State {
        NEW,
        INITIALIZATION,

        STARTED,

        TESTING_STREAM,
        PREPARING,

        RUNNING,
        PLAYING,
        BUFFERING,
        STALE,

        FINISHED,
    }


    /**
     * Length of a stale check before STALE turns into BUFFERING, and the amount added to stallTime
     * when it does.
     */
    private static final int CHECK_STALE_INTERVAL_MSEC = 500;

    // helpers
    private String currentUrl;

    // configuration
    private List<String> streams;
    private ViewHost host;
    private TrafficSource trafficCounter;
    /**
     * A playback position limit in milliseconds: the poll stops the test once getCurrentPosition
     * passes it.
     */
    private long timeLimit;

    // states
    LoggingStateMachine<State, Trigger> stateMachine;

    // state machine variables
    private int position;
    /**
     * Byte counts are cumulative received bytes for the uid, so each reported amount is a
     * difference from startBytes.
     */
    private volatile long startBytes;
    private volatile long testStartTime;
    private long prepareStartTime;
    private long bufferStartTime;
    private volatile long playStartTime;
    private volatile long playBytes;
    private volatile long testEndTime;
    private volatile long endBytes;
    private long videoDuration;
    /**
     * Milliseconds spent preparing, buffering and in expired stale checks; it also shortens later
     * buffer timeouts.
     */
    private volatile long stallTime;
    private volatile Failure error;
    private int bufferingCount;

    private volatile boolean testing;

    // android stuff
    private Uri videoUri;
    private VideoView videoView;
    private CountDownLatch doneLatch;

    /**
     * The ERROR trigger carries a Failure. It is permitted on INITIALIZATION and STARTED, and so
     * it also reaches every state nested under STARTED.
     */
    private TriggerWithParameters1<Failure, State, Trigger> errorTrigger =
            new TriggerWithParameters1<>(Trigger.ERROR, Failure.class);

    /**
     * Example: an OTHER error from the player while in PREPARING leaves PREPARING, TESTING_STREAM
     * and STARTED, which removes the view, then enters INITIALIZATION for the next stream. A
     * PREPARING_TIMEOUT in the same state finishes the run instead.
     */
    private Func2<Failure, State> errorHandler =
            new Func2<Failure, State>() {
        @Override
        public State call(Failure error) {
            Log.d(tag, "Handling error " + error);
            if (error != Failure.PREPARING_TIMEOUT) {
                // errors while preparing fall back to initialization with the next stream
                if (stateMachine.isInState(State.PREPARING)) {
                    return State.INITIALIZATION;
                }
            }

            // Every error outside the retry case ends the run and keeps the failure for getError.
            testing = false;
            VideoStreamCheck.this.error = error;
            return State.FINISHED;
        }
    };

    /**
     * Entry action of INITIALIZATION. It advances currentUrl and leaves by DONE to STARTED, or
     * fires NO_STREAMS when the list is used up, or CANNOT_SHOW_VIDEO when the host has no active
     * layer.
     */
    private Action initAction = new Action() {
        // returns the entry following previous, or the first one when previous is null
        private String pickNext(List<String> list, String previous) {
            if (list == null) return null;
            boolean switchNow = previous == null;
            // Example: with [a, b, c] and previous b, switchNow is set on b and c is returned;
            // with previous c the loop ends and null is returned. Matching uses reference
            // identity, so previous must be the string taken from the list.
            for (String item: list) {
                if (switchNow) return item;
                switchNow = previous == item;
            }
            return null;
        }

        private Uri resolveUri() {
            String nextUrl = pickNext(streams, currentUrl);
            if (nextUrl == null) {
                return null;
            }
            // currentUrl keeps its last value once the list is used up, so any further call also
            // returns null.
            currentUrl = nextUrl;
            return Uri.parse(currentUrl);
        }

        @Override
        public void doIt() {
            Log.d(tag, "Initializing");

            videoUri = resolveUri();
            if (videoUri == null) {
                stateMachine.fire(errorTrigger, Failure.NO_STREAMS);
                return;
            }

            if (!host.hasActiveLayer()) {
                stateMachine.fire(errorTrigger, Failure.CANNOT_SHOW_VIDEO);
                return;
            }

            stateMachine.fire(Trigger.DONE);
        }
    };

    /**
     * VIEW_ATTACHED is the only way into PREPARING, so preparing starts only once the view is on a
     * window.
     */
    private Runnable attachTask = new Runnable() {
        @Override
        public void run() {
            if (stateMachine != null) {
                stateMachine.fire(Trigger.VIEW_ATTACHED);
            }
        }
    };

    private Runnable detachTask = new Runnable() {
        @Override
        public void run() {
            if (stateMachine == null || host == null) {
                return;
            }
            // Losing the view while stateMachine.isInState(State.RUNNING) holds is fatal only if the host
            // has no layer left to show it on.
            if (stateMachine.isInState(State.RUNNING)) {
                if (!host.hasActiveLayer()) {
                    stateMachine.fire(errorTrigger, Failure.CANNOT_SHOW_VIDEO);
                }
            }
            // From any state under TESTING_STREAM this returns to STARTED and runs the nested exit
            // actions. In a state that does not permit it, the trigger is only logged.
            stateMachine.fire(Trigger.VIEW_DETACHED);
        }
    };

    /**
     * Entry action of STARTED. It builds a VideoView whose listeners turn player and attach events
     * into triggers, then adds the view to the host.
     */
    private Action startAction = new Action() {
        @Override
        public void doIt() {
            Log.d(tag, "Starting");
            videoView = new VideoView(host.getContext());
            videoView.setMediaController(null);

            videoView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    handler.post(attachTask);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.post(detachTask);
                }
            });
            // DONE here moves PREPARING to PLAYING; DONE from completion moves PLAYING or STALE to
            // FINISHED.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setVolume(0.0f, 0.0f);
                    VideoStreamCheck.this.stateMachine.fire(Trigger.DONE);
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    VideoStreamCheck.this.stateMachine.fire(Trigger.DONE);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    VideoStreamCheck.this.stateMachine.fire(errorTrigger, Failure.OTHER);
                    // Returning true keeps MediaPlayer from also calling the completion listener,
                    // which would fire DONE.
                    return true;
                }
            });
            setupPlayer();
            host.addView(videoView);
        }
    };

    /**
     * Exit action of STARTED. Dropping the view also turns schedulePoll into a no-op.
     */
    private Action releaseAction = new Action() {
        @Override
        public void doIt() {
            if (videoView == null) {
                return;
            }
            host.removeView(videoView);
            videoView = null;
        }
    };

    /**
     * Entry arms a single 500 ms timer and exit cancels it, so the timer fires only if STALE lasts
     * the whole interval.
     */
    private Action staleStartAction = new Action() {
        @Override
        public void doIt() {
            handler.postDelayed(staleTask, CHECK_STALE_INTERVAL_MSEC);
        }
    };

    private Action staleCancelAction = new Action() {
        @Override
        public void doIt() {
            handler.removeCallbacks(staleTask);
        }
    };

    /**
     * Example: if the position freezes, the poll sees it within about 100 ms and enters STALE.
     * This timer then fires about 500 ms later, adds 500 to stallTime and enters BUFFERING, which
     * counts one more buffering event.
     */
    private Runnable staleTask = new Runnable() {
        @Override
        public void run() {
            stallTime += CHECK_STALE_INTERVAL_MSEC;
            stateMachine.fire(Trigger.DONE_STALE_TIMER);
        }
    };

    /**
     * Entry action of TESTING_STREAM, run each time a view attaches in STARTED. It resets every
     * measurement, so a retried stream starts from zero.
     */
    private Action testStartAction = new Action() {
        @Override
        public void doIt() {
            Log.d(tag, "Testing start");
            testStartTime = System.currentTimeMillis();
            startBytes = currentBytes();
            testEndTime = 0;
            endBytes = 0;
            playStartTime = 0;
            playBytes = 0;
            bufferingCount = 0;
            position = 0;
            videoDuration = 0;
            stallTime = 0;
            testing = true;
        }
    };

    /**
     * Runs on every exit from TESTING_STREAM, including error and detach paths. If playback never
     * began, playBytes and playStartTime take the end values, so getPlayBytes equals
     * getTotalBytes.
     */
    private Action testEndAction = new Action() {
        @Override
        public void doIt() {
            testEndTime = System.currentTimeMillis();
            endBytes = currentBytes();
            if (playBytes == 0) {
                playBytes = endBytes;
            }
            if (playStartTime == 0) {
                playStartTime = testEndTime;
            }
        }
    };

    /**
     * The timeout armed here is cancelled by prepareEndAction whichever way PREPARING is left.
     */
    private Action prepareAction = new Action() {
        @Override
        public void doIt() {
            Log.d(tag, "Preparing start");
            prepareStartTime = System.currentTimeMillis();
            videoView.setVideoURI(videoUri);
            handler.postDelayed(prepareTimeoutTask, prepareTimeout);
        }
    };

    private Action prepareEndAction = new Action() {
        @Override
        public void doIt() {
            long prepareTime = System.currentTimeMillis() - prepareStartTime;
            // Clamped so that a wall clock moving backwards cannot reduce stall time.
            stallTime += nonNegative(prepareTime);

            handler.removeCallbacks(prepareTimeoutTask);
        }
    };

    /**
     * PREPARING_TIMEOUT is left out of the retry path, so a slow stream ends the run rather than
     * moving to the next one.
     */
    private Runnable prepareTimeoutTask = new Runnable() {
        @Override
        public void run() {
            VideoStreamCheck.this.stateMachine.fire(VideoStreamCheck.this.errorTrigger,
                        Failure.PREPARING_TIMEOUT);
        }
    };

    private Action bufferStartAction = new Action() {
        @Override
        public void doIt() {
            bufferStartTime = System.currentTimeMillis();
            ++bufferingCount;
            // The delay is what remains of bufferTimeout after earlier stalls. Example:
            // bufferTimeout 20000 with stallTime 6500 arms the timer for 13500 ms.
            handler.postDelayed(bufferTimeoutTask, bufferTimeout - stallTime);
        }
    };

    private Action bufferEndAction = new Action() {
        @Override
        public void doIt() {
            long bufferTime = System.currentTimeMillis() - bufferStartTime;
            stallTime += nonNegative(bufferTime);
            handler.removeCallbacks(bufferTimeoutTask);
        }
    };

    /**
     * Fires only while in BUFFERING, not PREPARING, so the error handler finishes the run.
     */
    private Runnable bufferTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stateMachine.fire(VideoStreamCheck.this.errorTrigger,
                        Failure.BUFFERING_TIMEOUT);
        }
    };

    /**
     * Entry action of RUNNING, reached through PLAYING once the player is prepared. It records the
     * bytes and time at the start of playback, reads the duration and starts the poll before
     * playback begins.
     */
    private Action playAction = new Action() {
        @Override
        public void doIt() {
            playBytes = currentBytes();
            playStartTime = System.currentTimeMillis();
            videoDuration = videoView.getDuration();
            schedulePoll();
            videoView.start();
        }
    };

    /**
     * Exit action of RUNNING, run on STOP, completion, errors and detach.
     */
    private Action stopAction = new Action() {
        @Override
        public void doIt() {
            if (videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
    };

    /**
     * Every path into FINISHED, with or without a failure, passes through here and releases
     * execute.
     */
    private Action finishAction = new Action() {
        @Override
        public void doIt() {
            doneLatch.countDown();
        }
    };

    private Handler handler;

    // functions

    private int progressPercent(long duration) {
        // The guard avoids dividing by zero. Example: position 15000 of an effective duration of
        // 30000 gives 50.
        if (duration == 0) return 0;
        return (int) (position * 100 / duration);
    }

    private long nonNegative(long x) {
        if (x < 0) return 0;
        return x;
    }

    /**
     * Builds a fresh machine in NEW for each execute. Triggers a state does not permit, such as
     * DONE in BUFFERING, are logged instead of thrown.
     */
    private LoggingStateMachine<State, Trigger> buildStateMachine() {
        StateMachineConfig<State, Trigger> builder =
                new StateMachineConfig<>();

        // init

        builder.configure(State.NEW)
               .permit(Trigger.INIT, State.INITIALIZATION);

        builder.configure(State.INITIALIZATION)
               .onEntry(initAction)
               .permit(Trigger.DONE, State.STARTED)
               .permitDynamic(errorTrigger, errorHandler);

        builder.configure(State.STARTED)
               .onEntry(startAction)
               .onExit(releaseAction)

               .permit(Trigger.VIEW_ATTACHED, State.PREPARING)
               .permitDynamic(errorTrigger, errorHandler);

        builder.configure(State.TESTING_STREAM)
               .substateOf(State.STARTED)
               .onEntry(testStartAction)
               .onExit(testEndAction)

               .permit(Trigger.VIEW_DETACHED, State.STARTED);

        builder.configure(State.PREPARING)
               .substateOf(State.TESTING_STREAM)
               .onEntry(prepareAction)
               .onExit(prepareEndAction)

               .permit(Trigger.DONE, State.PLAYING);

        // RUNNING is never a transition target; it is entered only as the parent of PLAYING.
        builder.configure(State.RUNNING)
               .substateOf(State.TESTING_STREAM)

               .onEntry(playAction)
               .onExit(stopAction)

               .permit(Trigger.STOP, State.FINISHED);

        builder.configure(State.PLAYING)
                .substateOf(State.RUNNING)

                .permit(Trigger.BUFFERING, State.BUFFERING)
                .permit(Trigger.STALING, State.STALE)

                .permit(Trigger.DONE, State.FINISHED);

        builder.configure(State.BUFFERING)
                .substateOf(State.RUNNING)
                .onEntry(bufferStartAction)
                .onExit(bufferEndAction)

                .permit(Trigger.PLAYING, State.PLAYING);

        // STALE nests under PLAYING, so completion's DONE still finishes the run while stale.
        builder.configure(State.STALE)
                .substateOf(State.PLAYING)
                .onEntry(staleStartAction)
                .onExit(staleCancelAction)

                .permit(Trigger.DONE_STALE_TIMER, State.BUFFERING)
                .permit(Trigger.BUFFERING, State.BUFFERING)

                .permit(Trigger.PLAYING, State.PLAYING);

        builder.configure(State.FINISHED)
               .onEntry(finishAction);

        LoggingStateMachine<State, Trigger> stateMachine =
                new LoggingStateMachine<>(State.NEW, builder);

        stateMachine.onUnhandledTrigger(new Action2<State, Trigger>() {
            @Override
            public void doIt(State state, Trigger trigger) {
                Log.w(tag, "State " + state + " does not support trigger " + trigger);
            }
        });

        stateMachine.setLogger(new LogAdapter());
        return stateMachine;
    }

    /**
     * Buffering callbacks are registered only on API level 17 and later; below that, BUFFERING is
     * reached only through the stale timer. This method also creates pollAction, which must exist
     * before playAction calls schedulePoll.
     */
    private void setupPlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            VideoStreamCheck.this.stateMachine.fire(Trigger.BUFFERING);
                            return true;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            VideoStreamCheck.this.stateMachine.fire(Trigger.PLAYING);
                            return true;
                    }
                    return false;
                }
            });
        }
        pollAction = new Runnable() {
            @Override
            public void run() {
                // Returning without rescheduling ends the poll loop once
                // stateMachine.isInState(State.RUNNING) no longer holds.
                if (!VideoStreamCheck.this.stateMachine.isInState(State.RUNNING)) {
                    return;
                }
                // Example: in PLAYING, two polls reading the same position fire STALING. In STALE
                // or BUFFERING, any change of position fires PLAYING, whether or not the player
                // reported the end of buffering.
                int prevPosition = position;
                position = videoView.getCurrentPosition();
                // Position and timeLimit are both in milliseconds. Passing the limit fires STOP, a
                // normal end that goes from RUNNING to FINISHED without an error.
                if (position > timeLimit) {
                    VideoStreamCheck.this.stateMachine.fire(Trigger.STOP);
                    return;
                }
                switch(stateMachine.getState()) {
                    case PLAYING:
                        if (prevPosition == position) {
                            stateMachine.fire(Trigger.STALING);
                        }
                        break;
                    case STALE:
                    case BUFFERING:
                        if (prevPosition != position) {
                            stateMachine.fire(Trigger.PLAYING);
                        }
                        break;
                }
                schedulePoll();
            }
        };
    }

    private Runnable pollAction;
    private long prepareTimeout = 20000L;
    private long bufferTimeout = 20000L;

    private void schedulePoll() {
        if (videoView != null) {
            // Posted on the view's own queue 100 ms ahead.
            videoView.postDelayed(pollAction, 100);
        }
    }

    private long currentBytes() {
      // Cumulative received bytes for the uid from Binder.getCallingUid, which outside an incoming
      // binder call is this process's own uid.
      return trafficCounter.getUidRxBytes(Binder.getCallingUid());
    }

    @Override
    public void finish() {
        // nothing to finish currently
    }

    @Override
    public String getError() {
        // Null when the last run ended without an error.
        return error == null ? null : error.toString();
    }

    // configuration

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setStreams(List<String> streams) {
        this.streams = streams;
    }

    public void setHost(ViewHost host) {
        this.host = host;
    }

    public void setTrafficCounter(TrafficSource trafficCounter) {
        this.trafficCounter = trafficCounter;
    }

    @Override
    public boolean isReady() {
        return streams != null && trafficCounter != null && timeLimit > 0;
    }

    public void setPrepareTimeout(long value) {
        prepareTimeout = value;
    }

    // results

    public long getEffectiveDuration() {
        // Example: with timeLimit 30000, a 120000 ms video or an unknown duration of 0 or -1 gives
        // 30000, while a 10000 ms video gives 10000.
        return videoDuration <= 0 || videoDuration > timeLimit ?
                timeLimit : videoDuration;
    }

    public void setBufferTimeout(long value) {
        bufferTimeout = value;
    }

    public long getStartupDelay() {
        // Milliseconds from entering TESTING_STREAM to leaving it; zero before any test or while
        // one is still open.
        return nonNegative(testEndTime - testStartTime);
    }

    @Override
    public void execute() {
        Log.d(tag, "Starting streaming test");
        // The machine is built and driven on the main looper while the calling thread waits.
        // Calling execute on the main thread would block the very looper that has to reach
        // FINISHED.
        handler = new Handler(Looper.getMainLooper());
        testing = false;
        doneLatch = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new machine and a cleared currentUrl make every run start from the first
                // stream.
                stateMachine = buildStateMachine();
                currentUrl = null;
                stateMachine.fire(Trigger.INIT);
            }
        });
        try {
            doneLatch.await();
        } catch (InterruptedException e) {
            Log.d(tag, "Waiting interrupted");
        }
    }

    public long getTotalBytes() {
        return nonNegative(endBytes - startBytes);
    }

    public long getStallTime() {
        return stallTime;
    }

    public long getPlayBytes() {
        return nonNegative(playBytes - startBytes);
    }

    public int getBitrate() {
        long delay = getStartupDelay();
        if (delay == 0) return 0;
        // Bytes per second over the startup delay. Example: 2,000,000 bytes over 4000 ms gives
        // 500000.
        return (int) (getTotalBytes() * (1000.0 / delay));
    }

    public int getBufferingCount() {
        return bufferingCount;
    }

    @Override
    public int getProgress() {
        if (stateMachine == null) {
            return 0;
        }
        // isInState also matches nested states, so PLAYING, BUFFERING and STALE report a
        // percentage of the effective duration.
        if (stateMachine.isInState(State.RUNNING)) {
            return progressPercent(getEffectiveDuration());
        }
        if (stateMachine.isInState(State.FINISHED)) {
            return 100;
        }
        return 0;
    }

    @Override
    public boolean hasSucceeded() {
        // True once the run has ended without a failure; testing is set when a stream's test
        // starts and cleared when an error ends the run.
        return testing && doneLatch.getCount() == 0;
    }
}
