/*
 * Declares an empty public class with no fields or methods.
 */
package kd.fi.pa;

public class Opplugin {}
