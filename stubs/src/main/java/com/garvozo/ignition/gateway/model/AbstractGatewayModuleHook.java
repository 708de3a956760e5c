// Stand-in for the gateway host: the base of a module's hook, the calls the gateway makes on a module.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.web.models.INamedTab;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public void notifyLicenseStateChanged(LicenseState activationState) { }

    public List<? extends IHomepagePanelDescriptor> getHomepagePanels() { return List.of(); }

    public List<? extends INamedTab> getStatusPanels() { return List.of(); }

    public void mountRouteHandlers(RouteGroup routes) { }

    public Optional<String> getMountedResourceFolder() { return Optional.empty(); }

    public Optional<String> getMountPathAlias() { return Optional.empty(); }

    public List<? extends ExtensionPoint<?>> getExtensionPoints() { return List.of(); }

    public List<IdbMigrationStrategy> getRecordMigrationStrategies() { return List.of(); }
}
