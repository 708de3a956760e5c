// Stand-in for the gateway host: the permission a route asks for (the stand-in grants every request).
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType { READ, WRITE }
