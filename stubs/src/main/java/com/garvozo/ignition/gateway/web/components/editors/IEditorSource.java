// Stand-in for the gateway host: makes the Wicket component that edits a field in the settings form.
package com.garvozo.ignition.gateway.web.components.editors;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public interface IEditorSource extends Serializable {
    Component newEditorComponent(String id, IModel<String> model);
}
