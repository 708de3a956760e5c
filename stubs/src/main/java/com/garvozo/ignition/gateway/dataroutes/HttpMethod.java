// Stand-in for the gateway host: HTTP methods of routes.
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod { GET, POST, PUT, DELETE }
