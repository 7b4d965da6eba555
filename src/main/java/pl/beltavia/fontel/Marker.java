/*
 * Empty interface with no members; it can only tag types.
 */
package pl.beltavia.fontel;

interface Marker {}
