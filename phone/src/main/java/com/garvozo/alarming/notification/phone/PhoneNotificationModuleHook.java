/*
 * Gateway module hook that pairs a SIP module hook with an optional CereProc text-to-speech system
 * and passes lifecycle and license calls on to both. setup registers a SystemJS web module and a
 * "Manage Scripts" page under the alarming services menu, sets up SIP, and then sets up the TTS
 * system only if it supports the current platform. After setup, the TTS system is reached only
 * through an atomic reference that is null when it was skipped. Panels, routes, resource folders,
 * extension points and migration strategies all come from the SIP hook alone.
 */
package com.garvozo.alarming.notification.phone;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.services.tts.cere.CereSystem;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class PhoneNotificationModuleHook extends AbstractGatewayModuleHook {
    public static final String MODULE_ID = "com.garvozo.phone-notification";

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.TTS");
    private final SipModuleHook sip = new SipModuleHook();

    /**
     * Holds the TTS system only after its setup has returned on a supported platform. Otherwise it
     * stays null, so every later use goes through Optional.ofNullable.
     */
    private final AtomicReference<CereSystem> cereproc = new AtomicReference<>();

    /**
     * One static descriptor is passed both to the SystemJS registry and to the page mount in
     * setup.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
        MODULE_ID,
        "/res/sip/js/web-ui/voice-notification.js"
    );

    @Override
    public void setup(GatewayContext context) {
        Platform p = Platform.getCurrent();

        // Shut down if this hook is not the registered hook of this module
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        // A missing module and a different registered hook instance are both treated as not
        // registered.
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        context.getWebResourceManager()
            .getSystemJsModuleRegistry()
            .add(jsModule);

        context.getWebResourceManager()
            .getNavigationModel()
            .getServices()
            .addCategory("alarming", cat -> cat.addPage(
                "Manage Scripts",
                page -> page.position(50)
                    .mount(
                        "/services/alarming/scripts",
                        "ManageScriptsPage",
                        jsModule
                    )
            ));

        // SIP setup runs before the platform check, so SIP is configured even when the TTS system
        // is unsupported.
        sip.setup(context);

        // The local variable shadows the field. It is stored only after its own setup returns, so
        // a setup that throws leaves the field null.
        CereSystem cereproc = new CereSystem();
        if (cereproc.supportsPlatform(p)) {
            cereproc.setup(context);
            this.cereproc.set(cereproc);
        } else {
            this.log.warnf(
                "The current platform ('%s') is not supported by the CereProc TTS system. Voices for that system will not be available.",
                p
            );
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        sip.startup(activationState);

        // Does nothing when the platform was unsupported.
        Optional.ofNullable(this.cereproc.get()).ifPresent(cereproc -> cereproc.startup(activationState));
    }

    @Override
    public void shutdown() {
        // getAndSet(null) clears the field first, so later license updates or a second shutdown
        // skip the TTS system. TTS shuts down before SIP, which reverses the setup order.
        Optional.ofNullable(this.cereproc.getAndSet(null)).ifPresent(CereSystem::shutdown);

        this.sip.shutdown();
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState activationState) {
        this.sip.updateLicenseState(activationState);

        Optional.ofNullable(this.cereproc.get()).ifPresent(cereproc -> cereproc.updateLicenseState(activationState));
    }


    /**
     * This method and all the ones after it return whatever the SIP hook provides. The TTS system
     * adds nothing to them.
     */
    @Override
    public List<? extends IHomepagePanelDescriptor> getHomepagePanels() {
        return this.sip.getHomepagePanels();
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return this.sip.getStatusPanels();
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        this.sip.mountRouteHandlers(routes);
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return this.sip.getMountedResourceFolder();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return this.sip.getMountPathAlias();
    }

    @Override
    public List<? extends ExtensionPoint<?>> getExtensionPoints() {
        return this.sip.getExtensionPoints();
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return this.sip.getRecordMigrationStrategies();
    }

}
