// Stand-in for the gateway host: edits a field as a password.
package com.garvozo.ignition.gateway.web.components.editors;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.model.IModel;

public class PasswordEditorSource implements IEditorSource {
    private static final PasswordEditorSource SHARED = new PasswordEditorSource();

    public static PasswordEditorSource getSharedInstance() { return SHARED; }

    @Override
    public Component newEditorComponent(String id, IModel<String> model) { return new PasswordTextField(id, model); }
}
