/*
 * Mutable single-value box; its public field can be read and replaced freely.
 */
package pl.beltavia.fontel;

class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
