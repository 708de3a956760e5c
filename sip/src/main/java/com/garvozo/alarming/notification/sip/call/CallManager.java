/*
 * A single daemon worker thread takes calls from the queue, while Peers callbacks arrive on other
 * threads and reach that worker through the answer future, the hungUp flag and thread interrupts.
 * The script of the answered call is shared by three threads: the worker runs it, the sound
 * manager pulls its audio, and the DTMF callback feeds it digits. startup must run before
 * shutdown, since shutdown uses the user agent that startup creates.
 */
package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.alarming.notification.sip.profile.PeersConfig;
import com.garvozo.ignition.common.util.LoggerEx;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sourceforge.peers.Logger;
import net.sourceforge.peers.media.AbstractSoundManager;
import net.sourceforge.peers.rtp.RFC4733;
import net.sourceforge.peers.sip.core.useragent.SipListener;
import net.sourceforge.peers.sip.core.useragent.UserAgent;
import net.sourceforge.peers.sip.syntaxencoding.SipUriSyntaxException;
import net.sourceforge.peers.sip.transport.SipRequest;
import net.sourceforge.peers.sip.transport.SipResponse;

/**
 * Registers with the VoIP gateway through a Peers user agent and places the queued calls one at a
 * time: a call not answered in time is cancelled, an answered one runs its script and is hung up
 * when the script ends or the maximum call duration passes.
 */
public class CallManager implements SipListener {
    /**
     * NotStarted until startup, then Registering until the registrar answers, then Registered, or
     * Errored on a rejected registration or bad URI; Stopped is set by shutdown and ends the
     * worker loop.
     */
    public enum CMState { NotStarted, Registering, Registered, Errored, Stopped }

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Sip.CallManager");
    private final CallManagerSettings settings;
    private final String voiceDir;
    private final PeersConfig config;
    /**
     * Unbounded FIFO that holds the calls of every queued job; the one worker takes them in order,
     * so only one call is in progress at a time.
     */
    private final BlockingQueue<CallInfo> queue = new LinkedBlockingQueue<>();
    /**
     * Used only for the timer that ends calls running past the maximum lifetime.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Thread worker = new Thread(this::work, "sip-call-worker");
    private volatile CMState state = CMState.NotStarted;
    private volatile String error;
    private volatile CallInfo current;
    private volatile Script script;
    /**
     * Replaced before each INVITE. Pickup completes it with true; an error or a remote hangup
     * completes it with false; once completed, later completions have no effect.
     */
    private volatile CompletableFuture<Boolean> answer = new CompletableFuture<>();
    /**
     * Set when the far end hangs up, so place does not terminate a dialog that has already ended;
     * reset for each call.
     */
    private volatile boolean hungUp;
    private UserAgent userAgent;

    /**
     * Audio bridge for the user agent: received audio is dropped (writeData reports every byte
     * taken), and sent audio comes from the playing script, or is a silent frame.
     */
    private final AbstractSoundManager sound = new AbstractSoundManager() {
        @Override
        public void init() { }

        @Override
        public void close() { }

        @Override
        public int writeData(byte[] buffer, int offset, int length) { return length; }

        @Override
        public byte[] readData() {
            // The volatile field is read once into a local, so a reset to null by the worker
            // between the check and the use cannot cause a NullPointerException.
            Script playing = script;
            return playing == null ? new byte[Script.FRAME_BYTES] : playing.readAudio();
        }
    };

    /**
     * Sends Peers library logging to this class's logger, with info lowered to debug.
     */
    private final Logger peersLogger = new Logger() {
        @Override
        public void debug(String message) { log.debug(message); }

        @Override
        public void info(String message) { log.debug(message); }

        @Override
        public void error(String message) { log.error(message); }

        @Override
        public void error(String message, Exception e) { log.error(message, e); }

        @Override
        public void traceNetwork(String message, String direction) { log.debugf("%s %s", direction, message); }
    };

    public CallManager(CallManagerSettings settings, String voiceDir, PeersConfig config) {
        this.settings = settings;
        this.voiceDir = voiceDir;
        this.config = config;
    }

    /**
     * The state is set to Registering before register, so a quick register callback is not
     * overwritten. A SocketException leaves the state at Registering with no worker started; a bad
     * URI only marks Errored, and the worker still starts.
     */
    public void startup() throws SocketException {
        state = CMState.Registering;
        userAgent = new UserAgent(this, () -> sound, config, voiceDir, peersLogger);
        try {
            userAgent.register();
        } catch (SipUriSyntaxException e) {
            fail(e.getMessage());
        }
        // Daemon, so the worker does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Stopped is set before the interrupt, so the worker exits instead of treating the interrupt
     * as the end of one call. The timer is stopped so that no lifetime interrupt fires later. The
     * worker gets up to 2 s before unregistering; a failure is logged at debug, and close still
     * runs.
     */
    public void shutdown() {
        state = CMState.Stopped;
        worker.interrupt();
        timer.shutdownNow();
        try {
            worker.join(2000);
            userAgent.unregister();
        } catch (Exception e) {
            log.debug("Unregister failed: " + e);
        }
        userAgent.close();
    }

    public CMState getState() { return state; }

    public String getError() { return error; }

    public void queueJob(NotificationJob job) { queue.addAll(job.getCalls()); }

    public CallInfo getCurrentCallDetails() { return current; }

    /**
     * Returns a copy, so callers can iterate it while the worker takes calls.
     */
    public List<CallInfo> getOutstandingQueue() { return new ArrayList<>(queue); }

    private void fail(String message) {
        error = message;
        state = CMState.Errored;
        log.error(message);
    }

    private void work() {
        while (state != CMState.Stopped) {
            try {
                CallInfo call = queue.take();
                current = call;
                try {
                    // The finally marks each taken call Finished and reports it to its job, even
                    // when place returns early or throws, so the job's outstanding list empties.
                    place(call);
                } finally {
                    current = null;
                    call.setState(CallInfo.State.Finished);
                    call.getJob().callFinished(call);
                }
            } catch (InterruptedException e) {
                // Shutdown ends the loop; an interrupt left over from an ended call does not.
            }
        }
    }

    /**
     * Steps: build the script (on failure the user is skipped without dialling), mark the call
     * Calling, reset the answer state, send the INVITE, then wait for pickup. Example: with an
     * answer timeout of 30 and no pickup, a TimeoutException is logged and the INVITE is
     * terminated. When the call is answered, the script runs under the lifetime limit.
     */
    private void place(CallInfo call) throws InterruptedException {
        Script built;
        try {
            built = call.getJob().buildScript(call.getUser(), settings.getVoiceRate());
        } catch (NoCompatibleScriptOrVoiceException | RuntimeException e) {
            log.warnf("User '%s' is not called: %s", call.getUser().getId(), e.getMessage());
            return;
        }
        call.setState(CallInfo.State.Calling);
        answer = new CompletableFuture<>();
        hungUp = false;
        SipRequest invite;
        try {
            invite = userAgent.invite("sip:" + call.getNumber() + "@" + settings.getHost(), null);
        } catch (SipUriSyntaxException e) {
            log.error("Cannot call " + call.getNumber(), e);
            return;
        }
        // true means the finally terminates the call; it is cleared only when the answer completed
        // with false, where the dialog has already ended.
        boolean hangUp = true;
        ScheduledFuture<?> limit = null;
        try {
            if (!answer.get(settings.getAnswerTimeoutSec(), TimeUnit.SECONDS)) {
                hangUp = false;
                return;
            }
            call.setState(CallInfo.State.InProgress);
            Thread caller = Thread.currentThread();
            // After the maximum lifetime, for example 5 minutes, the worker is interrupted. This
            // breaks the script's sleep or digit wait, and run ends through the
            // InterruptedException caught below.
            limit = timer.schedule(caller::interrupt, settings.getMaxCallLifetimeMin(), TimeUnit.MINUTES);
            // Published only after pickup, so audio and digits reach a script only during the
            // answered part of the call.
            script = built;
            built.run();
        } catch (TimeoutException e) {
            log.infof("Call to %s not answered within %d seconds.", call.getNumber(), settings.getAnswerTimeoutSec());
        } catch (ExecutionException e) {
            log.error("Call to " + call.getNumber() + " failed.", e);
        } catch (InterruptedException e) {
            // Rethrown only during shutdown, so work can see it; an interrupt from the lifetime
            // timer or a remote hangup just ends this call.
            if (state == CMState.Stopped) throw e;
        } finally {
            // Cleared first, so the sound manager falls back to silence and late digits are
            // dropped. cancel(false) does not interrupt a timer task that has already started, and
            // an interrupt it delivers is absorbed by the next take in work.
            script = null;
            if (limit != null) limit.cancel(false);
            if (hangUp && !hungUp) userAgent.terminate(invite);
        }
    }

    @Override
    public void registering(SipRequest sipRequest) { }

    @Override
    public void registerSuccessful(SipResponse sipResponse) {
        state = CMState.Registered;
    }

    @Override
    public void registerFailed(SipResponse sipResponse) {
        fail("Registration failed: " + sipResponse.getStatusCode() + " " + sipResponse.getReasonPhrase());
    }

    @Override
    public void incomingCall(SipRequest sipRequest, SipResponse provResponse) {
        userAgent.rejectCall(sipRequest);
    }

    /**
     * While ringing, this ends the wait for an answer with false; during the script, it interrupts
     * the worker to end run early.
     */
    @Override
    public void remoteHangup(SipRequest sipRequest) {
        hungUp = true;
        answer.complete(false);
        if (script != null) worker.interrupt();
    }

    @Override
    public void ringing(SipResponse sipResponse) { }

    /**
     * Has no effect if an error or hangup already completed the future.
     */
    @Override
    public void calleePickup(SipResponse sipResponse) {
        answer.complete(true);
    }

    /**
     * Before pickup, this ends the wait with false; after pickup, it leaves the running script
     * alone.
     */
    @Override
    public void error(SipResponse sipResponse) {
        log.warnf("Call failed: %d %s", sipResponse.getStatusCode(), sipResponse.getReasonPhrase());
        answer.complete(false);
    }

    /**
     * Maps RFC 4733 event codes to keys: 0-9 become digits, 10 becomes '*', 11 becomes '#', and
     * any other code becomes '?'. Example: 11 gives '#', which ends a PIN entry. Digits are
     * dropped when no script is playing.
     */
    @Override
    public void dtmfEvent(RFC4733.DTMFEvent dtmfEvent, int duration) {
        Script playing = script;
        int value = dtmfEvent.getValue();
        if (playing != null) playing.digitReceived(value < 10 ? (char) ('0' + value) : value == 10 ? '*' : value == 11 ? '#' : '?');
    }
}
