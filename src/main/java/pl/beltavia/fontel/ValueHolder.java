package pl.beltavia.fontel;

/**
 * Mutable box for passing a single value by reference.
 */
class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
