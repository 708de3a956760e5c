// Stand-in for the gateway host: a tab of the gateway's status pages.
package com.garvozo.ignition.gateway.web.models;

public interface INamedTab { }
