package com.yy.ent.clients.dfs.exception;

/**
 * @ClassName: FastDfsClientException
 */
public class FastDfsClientException extends RuntimeException
{
    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -575020150567470460L;
    
    /**
     * Constructor
     * @param message 异常说明
     */
    public FastDfsClientException(String message)
    {
        // Unchecked, so callers need not declare it; it carries a message, a cause, or both.
        super(message);
    }

    /**
     * Constructor
     * @param e T异常接口
     */
    public FastDfsClientException(Throwable e)
    {
        super(e);
    }
    /**
     * Constructor
     * @param message 异常说明
     * @param e T异常接口
     */
    public FastDfsClientException(String message, Throwable e)
    {
        super(message, e);
    }
}
