/*
 * Copies CallManagerSettings into a Peers JavaConfig in a single constructor. Host names are
 * resolved there, so a name that cannot be resolved makes construction fail with
 * UnknownHostException.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.call.CallManagerSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.sourceforge.peers.JavaConfig;
import net.sourceforge.peers.media.MediaMode;

import org.apache.commons.lang3.StringUtils;

/**
 * The Peers user agent's configuration, made from the profile's settings. The domain is the VoIP
 * gateway's host; a blank local address means this machine's address.
 */
public class PeersConfig extends JavaConfig {
    public PeersConfig(CallManagerSettings settings) throws UnknownHostException {
        setLocalInetAddress(StringUtils.isBlank(settings.getLocalAddress())
            ? InetAddress.getLocalHost()
            : InetAddress.getByName(settings.getLocalAddress()));
        // The public address is set only when one is given; otherwise it is left as JavaConfig has
        // it.
        if (StringUtils.isNotBlank(settings.getPublicAddress())) {
            setPublicInetAddress(InetAddress.getByName(settings.getPublicAddress()));
        }
        setUserPart(settings.getUsername());
        setDomain(settings.getHost());
        setPassword(settings.getPassword());
        // A blank auth id is passed on as null rather than as blank text.
        setAuthorizationUsername(StringUtils.defaultIfBlank(settings.getAuthId(), null));
        setOutboundProxy(settings.getOutboundProxy());
        setSipPort(settings.getSipPort());
        setRtpPort(settings.getRtpPort());
        // The media mode is always capture and playback, whatever the settings say.
        setMediaMode(MediaMode.captureAndPlayback);
        setMediaDebug(settings.isMediaDebugEnabled());
    }
}
