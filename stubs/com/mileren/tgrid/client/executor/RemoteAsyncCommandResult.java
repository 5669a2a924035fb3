/* Stand-in for the grid test runner host (not served): a forked JVM holding an RMI-exported object. */
package com.mileren.tgrid.client.executor;

import com.mileren.tgrid.exception.ForkProcessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.Remote;
import java.util.Base64;

public class RemoteAsyncCommandResult<T extends Remote> extends AsyncCommandResult
{
    private T remoteStub;

    RemoteAsyncCommandResult(RemoteJavaCommand<T> command, File workingDir) throws IOException
    {
        super(command, workingDir);
    }

    /**
     * Waits for the forked JVM to export its object the first time.
     *
     * @return the RMI stub of the object created in the forked JVM
     * @throws ForkProcessException if the JVM ends, fails or times out before handing it back
     */
    public synchronized T getRemoteStub()
    {
        if (remoteStub == null)
        {
            String state = awaitForkState();
            if (state == null || !state.startsWith(ForkedProcess.STUB))
            {
                if (state != null)
                    awaitEnd();
                throw new ForkProcessException("Forked JVM handed back no remote stub: " + describe());
            }
            remoteStub = decode(state.substring(ForkedProcess.STUB.length()));
        }
        return remoteStub;
    }

    @SuppressWarnings("unchecked")
    private T decode(String encoded)
    {
        try
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
            try
            {
                return (T) in.readObject();
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            throw new ForkProcessException("Failed to read the remote stub of " + describe(), e);
        }
    }
}
