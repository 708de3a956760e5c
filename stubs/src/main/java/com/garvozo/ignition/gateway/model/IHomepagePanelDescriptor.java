// Stand-in for the gateway host: a panel of the gateway's home page.
package com.garvozo.ignition.gateway.model;

public interface IHomepagePanelDescriptor { }
