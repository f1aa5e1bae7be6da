/*
 * A session rebuilt only from serialized JSON; it adds no fields.
 */
package com.meldelix.core.usersession;

public class MeldelixWFNSession extends UserSession {
    public MeldelixWFNSession(String serialized) {
        super(parse(serialized));
    }
}
