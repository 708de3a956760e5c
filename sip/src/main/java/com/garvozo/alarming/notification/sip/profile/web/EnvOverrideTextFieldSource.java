package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A text field of the given size for a setting that a system property can override. While the
 * property is set, the field shows its value, cannot be edited and tells the user why.
 */
public class EnvOverrideTextFieldSource implements IEditorSource {
    private final int size;
    private final String property;

    public EnvOverrideTextFieldSource(int size, String property) {
        this.size = size;
        this.property = property;
    }

    @Override
    public Component newEditorComponent(String id, IModel<String> model) {
        String override = System.getProperty(property);
        TextField<String> field = new TextField<>(id, StringUtils.isBlank(override) ? model : Model.of(override));
        field.add(AttributeModifier.replace("size", size));
        if (StringUtils.isNotBlank(override)) {
            field.setEnabled(false);
            field.add(AttributeModifier.replace("title", new LocalizedString("sip.EnvOverride.Message", property).toString()));
        }
        return field;
    }
}
