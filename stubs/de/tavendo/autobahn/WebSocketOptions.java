/*
 * Stand-in for de.tavendo.autobahn.WebSocketOptions (Autobahn|Android, not served by the
 * registry): the caller passes the defaults only.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {
}
