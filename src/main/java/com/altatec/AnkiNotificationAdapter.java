package com.altatec;

/**
 * Declares no members, so it has nothing to configure or call.
 */
public class AnkiNotificationAdapter {
}
