package com.mileren.framework;

@Deprecated
public class TestObjectCreationException extends RuntimeException
{
	/**
	 * Fixed so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long	serialVersionUID	= 3677340381874415334L;

	/**
	 * construct an TestObjectCreationException
	 * 
	 * @param exm
	 *            to be hold by the exception
	 */
	public TestObjectCreationException(String exm)
	{
		super(exm);
	}

	/**
	 * construct an TestObjectCreationException
	 * 
	 * @param exm
	 *            to be hold by the exception
	 */
	public TestObjectCreationException(String exm, Throwable ex)
	{
		super(exm, ex);
	}
}
