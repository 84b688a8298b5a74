/*
 * Nests the callback interface, which declares no methods of its own.
 */
package cz.dorvezo.rate;

/**
 * Cache of call rates by number; AccountManagement.getInCallBalance takes one with the callback
 * that hears of a rate once it is known.
 */
public class RateCache
{
	public interface RateQueryCallcack
	{
	}
}
