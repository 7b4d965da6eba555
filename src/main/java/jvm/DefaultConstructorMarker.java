package jvm;

/** Marks the synthetic constructors that companion objects are made with. */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
