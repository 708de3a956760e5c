// Stand-in for the gateway host: creates, through the modules' extension points, a profile for each profile record of their type,
// after checking the settings record's field validators as the settings form would on save.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.Validatable;
import org.apache.wicket.validation.ValidationError;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

public class AlarmNotificationManager {
    private final Map<String, AlarmNotificationProfile> profiles = new ConcurrentSkipListMap<>();

    public List<String> getProfileNames() { return new ArrayList<>(profiles.keySet()); }

    public AlarmNotificationProfile getProfile(String name) { return profiles.get(name); }

    public void startProfiles(GatewayContext context, List<? extends ExtensionPoint<?>> types, Consumer<String> out) {
        for (ExtensionPoint<?> type : types) {
            for (var rec : context.getPersistenceInterface().query(new SQuery<>(AlarmNotificationProfileRecord.META))) {
                if (type.getTypeId().equals(rec.getType())) start(context, type, rec, out);
            }
        }
    }

    private <S extends PersistentRecord> void start(GatewayContext context, ExtensionPoint<S> type, AlarmNotificationProfileRecord rec, Consumer<String> out) {
        for (S settings : context.getPersistenceInterface().query(new SQuery<>(type.getSettingsMeta()))) {
            for (SFieldMeta field : settings.getMeta().getFields()) {
                if (field instanceof ReferenceField<?> ref && ref.getTarget() == AlarmNotificationProfileRecord.META
                    && rec.getLong(AlarmNotificationProfileRecord.Id).equals(settings.getObject(ref.getLocalField()))) {
                    String error = validate(settings);
                    if (error == null) profiles.put(rec.getName(), type.createNewProfile(context, rec, settings));
                    else out.accept("Profile '%s' not created: %s".formatted(rec.getName(), error));
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String validate(PersistentRecord settings) {
        for (SFieldMeta field : settings.getMeta().getFields()) {
            for (IValidator validator : field.getFormMeta().getValidators()) {
                Validatable<Object> value = new Validatable<>(settings.getObject(field));
                validator.validate(value);
                if (!value.isValid()) {
                    List<String> keys = ((ValidationError) value.getErrors().get(0)).getKeys();
                    return BundleUtil.get().getString(keys.get(keys.size() - 1));
                }
            }
        }
        return null;
    }

    public void shutdown() {
        profiles.values().forEach(AlarmNotificationProfile::onShutdown);
        profiles.clear();
    }
}
