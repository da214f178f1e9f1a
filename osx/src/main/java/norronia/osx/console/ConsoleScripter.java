/*
 * Runs one fixed command plus a parameter through Runtime.exec. The forget methods discard output,
 * and the return methods give standard output read after the process exits. The sudo variants
 * prefix "sudo -S" and write the password to the process's stdin. Every exception is swallowed,
 * and the return methods give "" when the command fails to start, exits nonzero or throws. main
 * launches an application bundle with open, once through fireAndForget and once directly.
 */
package norronia.osx.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class ConsoleScripter {
	
	private String command;
	private Runtime runtime;
	
	public ConsoleScripter(String command) {
		this.command = command;
		runtime = Runtime.getRuntime();
	}
	
	public void fireAndForget(String param) {
		try {
			// A single command string is split on whitespace by exec, so a parameter containing
			// spaces becomes several arguments.
			Process p = runtime.exec(String.format("%s %s", command, param));
			p.waitFor();
		} catch (Exception e) {
		}
	}
	
	public void sudoFireAndForget(String param, String password) {
		try {
			// -S: sudo reads the password from standard input
			Process p = runtime.exec(String.format("sudo -S %s %s", command, param));
			OutputStreamWriter writer = new OutputStreamWriter(p.getOutputStream());
			// The password is written as-is with no newline added, and the stream is then closed.
			writer.write(password);
			writer.flush();
			writer.close();
			p.waitFor();
		} catch (Exception e) { }
	}
	
	public String fireAndWaitReturn(String param) {
		Process p;
		String respString = "";
		
		try {
			p = runtime.exec(String.format("%s %s", command, param));
			// Output is read only after the process exits, and only when the exit code is 0.
			int exitCode = p.waitFor();
			if(exitCode == 0) {
				respString = readStringFromStream(p.getInputStream());
			}
		} catch (Exception e) { }

		return respString;
	}
	
	public String sudoFireAndWaitReturn(String param, String password) {
		Process p;
		String respString = "";
		
		try {
			p = runtime.exec(String.format("sudo -S %s %s", command, param));
			OutputStreamWriter writer = new OutputStreamWriter(p.getOutputStream());
			writer.write(password);
			writer.flush();
			writer.close();
			int exitCode = p.waitFor();
			if(exitCode == 0) {
				respString = readStringFromStream(p.getInputStream());
			}
		} catch (Exception e) { }

		return respString;
	}

	private static String readStringFromStream(InputStream inStream) {
		// The bytes are gathered first and decoded once, so a character split between reads stays whole.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			// available() counts only bytes already pending, so the loop stops as soon as none are
			// waiting.
			while (inStream.available() > 0)
			{
				byte[] buffer = new byte[20];
				int count = inStream.read(buffer);
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
		}

		// Decodes with the platform default charset.
		return output.toString();
	}
	
	public static void main(String[] args) {
		ConsoleScripter cons = new ConsoleScripter("open");
		cons.fireAndForget("/Applications/TelenorStayConnected.app");
		
		Runtime runtime;		
		Process p;
		try {
			runtime = Runtime.getRuntime();
			p  =  runtime.exec("open /Applications/TelenorStayConnected.app");
			p.waitFor();

			// Both streams are read and the results discarded.
			readStringFromStream(p.getInputStream());
			
			readStringFromStream(p.getErrorStream());
		} catch (Exception e) { 
			e.printStackTrace();
		}

	}

}
