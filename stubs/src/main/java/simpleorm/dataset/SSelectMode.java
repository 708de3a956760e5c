// Stand-in for the gateway host: which columns a query selects.
package simpleorm.dataset;

public enum SSelectMode { SALL }
