// Stand-in for StatusBarNotificationConfig (customer-service SDK): the default status bar notification settings, no members used.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
