/*
 * Holds a fixed build number that AboutActivity appends after its build label.
 */
package cz.dorvezo.settings;

public class Version {
    
    public final static int version = 16756;    
    
}
