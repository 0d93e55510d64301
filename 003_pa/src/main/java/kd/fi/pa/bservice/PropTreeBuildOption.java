/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package kd.fi.pa.bservice;

public class PropTreeBuildOption {
}
