package cz.dorvezo.ali;

/**
 * Base class for all objects backed by a native library object. 
 * @hide
 */
public abstract class PointerHolder
{
	private long _pointer = 0;
	private int _type = 0;
	private Object _owner = 0;
		
	/**
	 * Implement this method to dispose of the wrapped object
	 */
	public abstract void release();
	
	/**
	 * Runs release() when the object is garbage collected. Any throwable from release() is logged
	 * and swallowed, so finalization never fails on it.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// release native object
		try
		{
			release();
		}
		catch (Throwable e)
		{
			AndroidUtil.log("ali::PointerHolder", "release failed: " + e.toString());
		}
		finally
		{
			// In finally, so the parent's finalization runs even when release() throws.
			super.finalize();
		}
	}
	/**
	 * thrown when an attempt is made to manipulate read-only object
	 *
	 */
	public static class ReadOnlyException extends IllegalArgumentException
	{
		private static final long serialVersionUID = 5618194214831028101L;

		/**
		 * constructor
		 * @param message a message
		 */
		public ReadOnlyException(String message)
		{
			super(message);
		}
	}
}
