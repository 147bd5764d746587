// Stand-in for the Adjust SDK (an attribution service, not rebuilt): only the members the
// plug-ins call.
package com.adjust.sdk;

public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS }
