/*
 * Builds a test-runner command from the given arguments and keeps an output stream to a file. The
 * stream is opened when the command is built, and flush() flushes and closes it, so call flush()
 * once the run is over.
 */
package com.mileren.framework.tgrid.exec.dotnet;

import com.mileren.tgrid.client.executor.SimpleCommand;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DotNetCommand extends SimpleCommand {
	private OutputStream _outputStream;

	public DotNetCommand(String[] commandArgs, String outputPath) throws FileNotFoundException {
		super("XapNetTestRunner", commandArgs);
		
		// The second argument opens the file in append mode, so a rerun adds to an existing file
		// instead of replacing it.
		this._outputStream = new FileOutputStream(outputPath,true);
	}

	public OutputStream getOutputStreamRedirection() {
		return this._outputStream;
	}

	public void flush() throws IOException {
		this._outputStream.flush();
		this._outputStream.close();
	}
}
