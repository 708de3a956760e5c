// Stand-in for the gateway host: a record field in the settings form; the stand-in draws no form but
// checks the validators when it loads settings.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.validation.IValidator;

public class FormMeta {
    private final List<IValidator<?>> validators = new ArrayList<>();

    public void setVisible(boolean visible) { }

    public void setEditorSource(IEditorSource editorSource) { }

    public void addValidator(IValidator<?> validator) { validators.add(validator); }

    public List<IValidator<?>> getValidators() { return validators; }
}
