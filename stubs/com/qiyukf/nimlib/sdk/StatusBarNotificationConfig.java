// Stand-in for the Qiyu customer-service SDK (a chat service, not rebuilt): only the members the
// plug-ins call.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
