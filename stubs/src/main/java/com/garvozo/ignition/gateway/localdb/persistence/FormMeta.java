// Stand-in for the gateway host: how a record field shows in the settings form.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.validation.IValidator;

public class FormMeta {
    private boolean visible = true;
    private IEditorSource editorSource;
    private final List<IValidator<?>> validators = new ArrayList<>();

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public void setEditorSource(IEditorSource editorSource) { this.editorSource = editorSource; }

    public IEditorSource getEditorSource() { return editorSource; }

    public void addValidator(IValidator<?> validator) { validators.add(validator); }

    public List<IValidator<?>> getValidators() { return validators; }
}
