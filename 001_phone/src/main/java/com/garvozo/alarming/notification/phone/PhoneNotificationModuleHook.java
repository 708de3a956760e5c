package com.garvozo.alarming.notification.phone;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.services.tts.cere.CereSystem;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All panels, routes and mounted resources come from the SIP hook alone.
 */
public class PhoneNotificationModuleHook extends AbstractGatewayModuleHook {

    public static final String MODULE_ID = "com.garvozo.phone-notification";

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.TTS");
    private final SipModuleHook sip = new SipModuleHook();
    /**
     * Stays null when the platform lacks CereProc support, so every lifecycle call below reaches
     * it through Optional and does nothing in that case.
     */
    private final AtomicReference<CereSystem> cereproc = new AtomicReference<>();

    @Override
    public void setup(GatewayContext context) {
        final Platform p = Platform.getCurrent();

        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || module.getHook() != this) {
            // Exit if this hook is not the one registered for the module id
            System.exit(0);
        }

        // SIP is set up whatever the platform, so panels and routes still work without TTS voices.
        sip.setup(context);

        CereSystem cereproc = new CereSystem();

        if (cereproc.supportsPlatform(p)) {
            cereproc.setup(context);
            // Published only after its setup returns, so a setup that throws leaves the reference
            // null.
            this.cereproc.set(cereproc);
        } else {
            log.warnf("The current platform ('%s') is not supported by the CereProc TTS system. Voices for that system will not be available.", p);
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        sip.startup(activationState);
        Optional.ofNullable(cereproc.get()).ifPresent(cereprop -> cereprop.startup(activationState));
    }

    @Override
    public void shutdown() {
        // getAndSet(null) means a repeated shutdown, or a late license change, never reaches an
        // already stopped CereProc system. Teardown runs in reverse of setup order.
        Optional.ofNullable(cereproc.getAndSet(null)).ifPresent(CereSystem::shutdown);
        sip.shutdown();
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState activationState) {
        sip.updateLicenseState(activationState);
        Optional.ofNullable(cereproc.get()).ifPresent(cereprop -> cereprop.updateLicenseState(activationState));
    }

    @Override
    public List<? extends IHomepagePanelDescriptor> getHomepagePanels() {
        return sip.getHomepagePanels();
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return sip.getStatusPanels();
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        sip.mountRouteHandlers(routes);
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return sip.getMountedResourceFolder();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return sip.getMountPathAlias();
    }

}
