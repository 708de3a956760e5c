/*
 * CallManager reads the host, answer timeout, maximum call lifetime and voice rate from these
 * settings while placing calls.
 */
package com.garvozo.alarming.notification.sip.call;

import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

import net.sourceforge.peers.sip.syntaxencoding.SipURI;

/**
 * The settings a call manager places its calls with.
 */
public interface CallManagerSettings {
    int getMaxConcurrency();

    String getUsername();

    String getAuthId();

    String getPassword();

    String getHost();

    SipURI getOutboundProxy();

    int getSipPort();

    int getRtpPort();

    String getLocalAddress();

    String getPublicAddress();

    /**
     * In minutes; after this long, the worker is interrupted and the call's script ends.
     */
    int getMaxCallLifetimeMin();

    TTSSpeed getVoiceRate();

    boolean isMediaDebugEnabled();

    /**
     * In seconds: how long to wait for pickup before the INVITE is terminated.
     */
    int getAnswerTimeoutSec();
}
