/*
 * Immutable pair of a change kind and the affected chat object, passed to change listeners.
 * Callers switch on the type and read the object as a Conversation or a Message.
 */
package com.milatro.messaging;

/**
 * A change to a Conversation or Message, handed to the ChangeEventListener. The object may be null
 * (a DELETE of a conversation that was not stored locally).
 */
public class MilatroChange {
    public final Type type;
    public final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }

    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }
}
