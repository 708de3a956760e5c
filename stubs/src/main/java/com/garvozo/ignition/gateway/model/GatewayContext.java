// Stand-in for the gateway host: what a module reaches of the gateway: its managers and services.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class GatewayContext {
    private final ModuleManager moduleManager = new ModuleManager();
    private final UserSourceManager userSourceManager;
    private final ConfigurationManager configurationManager;
    private final ModuleServicesManager moduleServicesManager = new ModuleServicesManager();
    private final AlarmManager alarmManager = new AlarmManager();
    private final SystemManager systemManager;
    private final PersistenceInterface persistenceInterface;
    private final WebResourceManager webResourceManager = new WebResourceManager();
    private final TTSEngineManager ttsManager = new TTSEngineManager();
    private final SystemEncryptionService encryptionService = new SystemEncryptionService();

    public GatewayContext(File home, List<User> users, JsonObject tables, boolean newConfiguration) {
        userSourceManager = new UserSourceManager(users);
        configurationManager = new ConfigurationManager(newConfiguration);
        systemManager = new SystemManager(new File(home, "temp"));
        persistenceInterface = new PersistenceInterface(tables);
    }

    public ModuleManager getModuleManager() { return moduleManager; }

    public UserSourceManager getUserSourceManager() { return userSourceManager; }

    public ConfigurationManager getConfigurationManager() { return configurationManager; }

    public ModuleServicesManager getModuleServicesManager() { return moduleServicesManager; }

    public AlarmManager getAlarmManager() { return alarmManager; }

    public SystemManager getSystemManager() { return systemManager; }

    public PersistenceInterface getPersistenceInterface() { return persistenceInterface; }

    public WebResourceManager getWebResourceManager() { return webResourceManager; }

    public TTSEngineManager getTTSManager() { return ttsManager; }

    public SystemEncryptionService getSystemEncryptionService() { return encryptionService; }

    public static class ModuleManager {
        private final Map<String, GatewayModule> modules = new ConcurrentHashMap<>();

        public GatewayModule getModule(String id) { return modules.get(id); }

        public void addModule(GatewayModule module) { modules.put(module.id(), module); }
    }

    public static class UserSourceManager {
        private final List<User> users;
        private final Set<ContactType> contactTypes = new CopyOnWriteArraySet<>();
        private final Set<Property<?>> userProperties = new CopyOnWriteArraySet<>();

        UserSourceManager(List<User> users) { this.users = users; }

        public List<User> getUsers() { return users; }

        public Set<ContactType> getContactTypes() { return contactTypes; }

        public void registerContactType(ContactType type) { contactTypes.add(type); }

        public void unregisterContactType(ContactType type) { contactTypes.remove(type); }

        public Set<Property<?>> getRegisteredUserProperties() { return userProperties; }

        public void registerUserProperties(Property<?>... properties) { userProperties.addAll(List.of(properties)); }

        public void unregisterUserProperties(Property<?>... properties) { List.of(properties).forEach(userProperties::remove); }
    }

    public static class AlarmManager {
        private final Map<String, List<Property<?>>> extendedProperties = new ConcurrentHashMap<>();

        public Map<String, List<Property<?>>> getExtendedConfigProperties() { return extendedProperties; }

        public void registerExtendedConfigProperties(String moduleId, Property<?>... properties) { extendedProperties.put(moduleId, List.of(properties)); }

        public void unregisterExtendedConfigProperties(String moduleId) { extendedProperties.remove(moduleId); }
    }

    public static class SystemManager {
        private final File tempDir;

        SystemManager(File tempDir) { this.tempDir = tempDir; }

        public File getTempDir() { return tempDir; }
    }
}
