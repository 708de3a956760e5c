// Stand-in for the gateway host: a JavaScript module a module serves for the gateway's pages.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String moduleId, String path) { }
